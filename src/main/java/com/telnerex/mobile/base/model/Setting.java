/*
 * Holds a priority, an enabled flag and a tag behind getters and setters; until set they read
 * zero, false and null.
 */
package com.telnerex.mobile.base.model;

public class Setting {

	private int priority;
	private boolean enabled;
	private String tag;

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
