package com.telnerex.mobile.base.model;

import java.io.Serializable;

/**
 * A number with its label, such as a drive's sync web folder id and name. It travels inside
 * BackupItem2's parcel through Java serialization.
 */
public class CountedLabel implements Serializable {
	private int count;
	private String label;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
