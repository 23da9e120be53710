package com.telnerex.mobile.base.model;

import java.io.Serializable;

/**
 * The outcome of a sign-in: the token and session on success, the message and error code on
 * failure, or the SAML app key when the server asks for SAML.
 */
public class ShareSettings implements Serializable {
	/** session token */
	private String title;
	/** signed in */
	private boolean enabled;
	private boolean notify;
	/** error message */
	private String message;
	/** SAML app key */
	private String ownerEmail;
	/** server error code */
	private int retentionDays;
	private ViewOptions viewOptions;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setNotify(boolean notify) {
		this.notify = notify;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getOwnerEmail() {
		return ownerEmail;
	}

	public void setOwnerEmail(String ownerEmail) {
		this.ownerEmail = ownerEmail;
	}

	public int getRetentionDays() {
		return retentionDays;
	}

	public void setRetentionDays(int retentionDays) {
		this.retentionDays = retentionDays;
	}

	public ViewOptions getViewOptions() {
		return viewOptions;
	}

	public void setViewOptions(ViewOptions viewOptions) {
		this.viewOptions = viewOptions;
	}
}
