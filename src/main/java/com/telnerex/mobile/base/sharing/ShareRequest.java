package com.telnerex.mobile.base.sharing;

import com.telnerex.mobile.base.model.SelectionItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A share of a folder or file as the app keeps it (a row of the shareitems table): the share
 * folder, its owner, the shared path and client, its link access and the recipients.
 */
public class ShareRequest implements Serializable {
	/** owner's user id */
	public int id;
	/** owner's user GUID */
	public String title;
	/** share folder id */
	public int version;
	/** share folder name */
	public String label;
	/** shared path */
	public String name;
	/** shared path as shown */
	public String description;
	/** owner id */
	public int kind;
	/** owner name */
	public String summary;
	/** client id */
	public int rank;
	/** client name */
	public String message;
	/** instance id */
	public int limit;
	/** backup set id */
	public int order;
	/** subclient id */
	public int offset;
	/** application id */
	public int state;
	/** modified time */
	public long deadline;
	/** visible */
	public boolean enabled;
	/** expiry time */
	public long created;
	/** password set */
	public boolean archived;
	/** 1 for a file */
	public int priority;
	/** on the drive */
	public boolean locked;
	/** cloud id */
	public int weight;
	public Permissions.LinkAccess access;
	public Permissions.AccessLevel accessLevel;
	/** public link */
	public String note;
	/** recipients */
	public List<SelectionItem> attachments = new ArrayList<>();
}
