/*
 * Serializable pair of an int index and a string label with plain accessors; until set they read
 * zero and null.
 */
package com.telnerex.mobile.base.model;

import java.io.Serializable;

public class PathCrumb implements Serializable {

	private int index;
	private String label;

	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}

	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
}
