package com.telnerex.mobile.base.sharing;

/**
 * How the recipients sent with a share request apply to the share: added to a new share or
 * replacing the recipients of an existing one. The number is sent as sharedToOperationType.
 */
public enum ChangeAction {
	ADD(1), OVERWRITE(2);

	private final int value;

	ChangeAction(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
