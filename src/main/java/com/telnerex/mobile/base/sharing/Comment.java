package com.telnerex.mobile.base.sharing;

/**
 * The email part of a share (emailInfo): whether the server mails the recipients, the message it
 * sends and the browse URL of the shared item.
 */
public class Comment {
	private boolean dontSendEmail;
	private String emailMessage;
	private String browseUrl;

	public void setDontSendEmail(boolean dontSendEmail) {
		this.dontSendEmail = dontSendEmail;
	}

	public String getEmailMessage() {
		return emailMessage;
	}

	public void setEmailMessage(String emailMessage) {
		this.emailMessage = emailMessage;
	}

	public String getBrowseUrl() {
		return browseUrl;
	}

	public void setBrowseUrl(String browseUrl) {
		this.browseUrl = browseUrl;
	}
}
