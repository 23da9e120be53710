package com.telnerex.mobile.base.sharing;

/**
 * The levels of a share: who can open a link, what a recipient may do, and how complex a link
 * password must be. Each level has the number the server and the shareitems table use.
 */
public class Permissions {

	public enum LinkAccess {
		PRIVATE(0), PUBLIC(1), PUBLICUPLOAD(2);

		private final int level;

		LinkAccess(int level) {
			this.level = level;
		}

		public int getLevel() {
			return level;
		}

		/** Unknown numbers read as PRIVATE. */
		public static LinkAccess fromCode(int code) {
			for (LinkAccess access : values()) {
				if (access.level == code) {
					return access;
				}
			}
			return PRIVATE;
		}
	}

	public enum AccessLevel {
		NONE(0), VIEW(1), EDIT(2);

		private final int level;

		AccessLevel(int level) {
			this.level = level;
		}

		public int getLevel() {
			return level;
		}

		/** Unknown numbers read as NONE. */
		public static AccessLevel fromCode(int code) {
			for (AccessLevel accessLevel : values()) {
				if (accessLevel.level == code) {
					return accessLevel;
				}
			}
			return NONE;
		}
	}

	public enum PasswordComplexity {
		NO_COMPLEXITY(0), MEDIUM_COMPLEXITY(1), STRONG_COMPLEXITY(2);

		private final int level;

		PasswordComplexity(int level) {
			this.level = level;
		}

		public int getLevel() {
			return level;
		}
	}
}
