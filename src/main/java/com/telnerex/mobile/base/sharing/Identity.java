package com.telnerex.mobile.base.sharing;

/**
 * The share folder a share is known by on the server: its id (syncWebFolderId, 0 before the
 * server assigns one) and its name (syncWebFolderName).
 */
public class Identity {
	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
