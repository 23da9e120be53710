package com.telnerex.mobile.base.tree;

/**
 * Whether a discussion is open, as the server's discussion status number gives it.
 */
public enum ActivationState {
	INACTIVE(0), ACTIVE(1);

	private final int value;

	ActivationState(int value) {
		this.value = value;
	}

	/** Unknown numbers read as INACTIVE. */
	public static ActivationState fromValue(int value) {
		for (ActivationState state : values()) {
			if (state.value == value) {
				return state;
			}
		}
		return INACTIVE;
	}
}
