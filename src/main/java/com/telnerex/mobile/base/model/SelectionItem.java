package com.telnerex.mobile.base.model;

import com.telnerex.mobile.base.sharing.Permissions;
import com.telnerex.mobile.base.sharing.Recipient;

import java.io.Serializable;

/**
 * One recipient of a share, kept serialized in the shareitems table.
 */
public class SelectionItem implements Serializable {
	/** access level granted */
	public Permissions.AccessLevel state;
	/** recipient type */
	public Recipient.RecipientType kind;
	/** the recipient */
	public Recipient entry;
}
