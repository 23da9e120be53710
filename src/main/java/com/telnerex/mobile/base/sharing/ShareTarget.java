package com.telnerex.mobile.base.sharing;

/**
 * One shared path of a share (browseInfo/paths): the path as the server knows it, the path as
 * shown to the user, and whether it is a folder.
 */
public class ShareTarget {
	private String path;
	private String displayPath;
	private boolean directory;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDisplayPath() {
		return displayPath;
	}

	public void setDisplayPath(String displayPath) {
		this.displayPath = displayPath;
	}

	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}
}
