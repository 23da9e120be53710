package com.telnerex.mobile.base.sharing;

import java.util.List;

/**
 * The browse settings of a share (browseInfo): cloud id, whether it lives on the edge drive, the
 * shared paths, the expiry (epoch seconds, 0 for none), the link password and the email part.
 */
public class ShareSettings {
	private int cloudId;
	private boolean edgeClient;
	private List<ShareTarget> paths;
	private long expirationTime;
	private boolean passwordSet;
	/** the password as typed; only sent when passwordSet */
	private String password;
	private Comment comment;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public boolean isEdgeClient() {
		return edgeClient;
	}

	public void setEdgeClient(boolean edgeClient) {
		this.edgeClient = edgeClient;
	}

	public List<ShareTarget> getPaths() {
		return paths;
	}

	public void setPaths(List<ShareTarget> paths) {
		this.paths = paths;
	}

	public long getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(long expirationTime) {
		this.expirationTime = expirationTime;
	}

	public boolean isPasswordSet() {
		return passwordSet;
	}

	public void setPasswordSet(boolean passwordSet) {
		this.passwordSet = passwordSet;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Comment getComment() {
		return comment;
	}

	public void setComment(Comment comment) {
		this.comment = comment;
	}
}
