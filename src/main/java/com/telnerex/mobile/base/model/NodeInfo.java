package com.telnerex.mobile.base.model;

import java.io.Serializable;

/**
 * A sign-in request: user name, password, server host, https, device id.
 */
public class NodeInfo implements Serializable {
	/** user name */
	private String name;
	/** password */
	private String path;
	/** server host */
	private String label;
	/** https */
	private boolean selected;
	/** device id */
	private String description;
	/** encoded password for SSO */
	private String owner;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
}
