package com.telnerex.mobile.base.sharing;

import com.telnerex.mobile.base.model.ViewOptions;

import java.io.Serializable;

/**
 * One recipient of a share (a sharedTo element): who it is, the access level granted, the address
 * for email recipients, and the user who shared it.
 */
public class ShareEntry implements Serializable {
	private Recipient recipient;
	private Permissions.AccessLevel permission;
	private String email;
	private ViewOptions sharedBy;

	public Recipient getRecipient() {
		return recipient;
	}

	public void setRecipient(Recipient recipient) {
		this.recipient = recipient;
	}

	public Permissions.AccessLevel getPermission() {
		return permission;
	}

	public void setPermission(Permissions.AccessLevel permission) {
		this.permission = permission;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setSharedBy(ViewOptions sharedBy) {
		this.sharedBy = sharedBy;
	}
}
