package com.telnerex.mobile.base.sharing;

import java.io.Serializable;

/**
 * A user, group or email address a share can go to, as found by the user search or read from a
 * share's sharedTo list. Kept serialized with the share's recipients.
 */
public class Recipient implements Serializable {

	/**
	 * The kind of recipient; the number is the userType the server uses in sharedTo.
	 */
	public enum RecipientType {
		NONE(0), USER(1), COMMCELL_GROUP(2), EXTERNAL_GROUP(3), EMAIL(4);

		private final int value;

		RecipientType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/** Unknown numbers read as NONE. */
		public static RecipientType fromValue(int value) {
			for (RecipientType type : values()) {
				if (type.value == value) {
					return type;
				}
			}
			return NONE;
		}
	}

	private RecipientType type;
	private int id;
	private String name;
	private String displayName;
	private String email;

	public RecipientType getType() {
		return type;
	}

	public void setType(RecipientType type) {
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * The same recipient: same type and, for email recipients, the same address (name) ignoring
	 * case, otherwise the same id.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof Recipient)) {
			return false;
		}
		Recipient recipient = (Recipient) other;
		if (type != recipient.type) {
			return false;
		}
		if (type == RecipientType.EMAIL) {
			return name == null ? recipient.name == null : name.equalsIgnoreCase(recipient.name);
		}
		return id == recipient.id;
	}

	@Override
	public int hashCode() {
		int result = type == null ? 0 : type.hashCode();
		if (type == RecipientType.EMAIL) {
			return 31 * result + (name == null ? 0 : name.toLowerCase().hashCode());
		}
		return 31 * result + id;
	}
}
