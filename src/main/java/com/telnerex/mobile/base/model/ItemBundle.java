/*
 * Public holder pairing a BackupItem2 with a PathCrumb; both start null.
 */
package com.telnerex.mobile.base.model;

public class ItemBundle {

	public BackupItem2 item;
	public PathCrumb location;
}
