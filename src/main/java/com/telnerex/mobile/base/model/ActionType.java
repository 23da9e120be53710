package com.telnerex.mobile.base.model;

/**
 * What a trash operation does to the drive's deleted items.
 */
public enum ActionType {
	RESTORE, DELETE, EMPTY
}
