package com.telnerex.mobile.base.sharing;

import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.ViewOptions;

import java.util.List;

/**
 * A share as sent to and read from the server (a shares element or a shareInfo): the share folder,
 * link access, the client and owner, the browse settings, the recipients and the public link.
 */
public class SharedItem {
	private Identity identity;
	private Permissions.LinkAccess linkAccess;
	private Permissions.AccessLevel accessLevel;
	private String description;
	private boolean canUserEdit;
	private boolean visible;
	/** modified time of the shared item */
	private long lastModified;
	/** client the shared item resides on */
	private BackupItem2 client;
	private ViewOptions owner;
	private ShareSettings settings;
	private List<ShareEntry> entries;
	private String publicLink;

	public Identity getIdentity() {
		return identity;
	}

	public void setIdentity(Identity identity) {
		this.identity = identity;
	}

	public Permissions.LinkAccess getLinkAccess() {
		return linkAccess;
	}

	public void setLinkAccess(Permissions.LinkAccess linkAccess) {
		this.linkAccess = linkAccess;
	}

	public Permissions.AccessLevel getAccessLevel() {
		return accessLevel;
	}

	public void setAccessLevel(Permissions.AccessLevel accessLevel) {
		this.accessLevel = accessLevel;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCanUserEdit(boolean canUserEdit) {
		this.canUserEdit = canUserEdit;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public BackupItem2 getClient() {
		return client;
	}

	public void setClient(BackupItem2 client) {
		this.client = client;
	}

	public ViewOptions getOwner() {
		return owner;
	}

	public void setOwner(ViewOptions owner) {
		this.owner = owner;
	}

	public ShareSettings getSettings() {
		return settings;
	}

	public void setSettings(ShareSettings settings) {
		this.settings = settings;
	}

	public List<ShareEntry> getEntries() {
		return entries;
	}

	public void setEntries(List<ShareEntry> entries) {
		this.entries = entries;
	}

	public String getPublicLink() {
		return publicLink;
	}

	public void setPublicLink(String publicLink) {
		this.publicLink = publicLink;
	}
}
