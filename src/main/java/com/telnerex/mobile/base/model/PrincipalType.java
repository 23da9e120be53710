package com.telnerex.mobile.base.model;

/**
 * The kinds of user and group the user search returns; the code is the entityType of each result.
 */
public enum PrincipalType {
	COMMCELL_USER(1), COMMCELL_GROUP(2), EXTERNAL_USER(3), EXTERNAL_GROUP(4);

	private final int code;

	PrincipalType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
