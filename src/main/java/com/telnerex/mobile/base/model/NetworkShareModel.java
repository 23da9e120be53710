package com.telnerex.mobile.base.model;

import java.io.Serializable;

/**
 * A network share of a backed-up device, handed to its browser as an extra.
 */
public class NetworkShareModel implements Serializable {
	private long modifiedTime;
	private String name;
	private String description;
	private String label;
	private String owner;
	private String hash;

	public long getModifiedTime() {
		return modifiedTime;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getLabel() {
		return label;
	}

	public String getOwner() {
		return owner;
	}

	public String getHash() {
		return hash;
	}
}
