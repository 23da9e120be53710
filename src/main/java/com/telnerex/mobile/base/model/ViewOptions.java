package com.telnerex.mobile.base.model;

import java.io.Serializable;

/**
 * The signed-in user's session: who, on which server, and the session token. Rows of the
 * userlogin table (EdgeDatabaseHelper) are read into and written from it.
 */
public class ViewOptions implements Serializable {
	/** Organisation that owns the user (ownerOrganization providerId). */
	public String title;
	/** Provider organisation id, used for /Organization/{id}. */
	public String subtitle;

	/** user name as typed */
	private String color;
	/** user name as the server knows it */
	private String icon;
	private String tooltip;
	/** server host */
	private String category;
	/** https */
	private boolean visible;
	/** session token */
	private String url;
	private boolean active;
	/** user GUID */
	private String label;
	/** numeric user id */
	private int count;
	/** commcell number */
	private int rank;
	/** device id */
	private String note;
	private long timestamp;
	private int columns;
	private int spacing;
	private int padding;

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getColumns() {
		return columns;
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	public int getSpacing() {
		return spacing;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public int getPadding() {
		return padding;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	/** The per-user preference file is "edge_preferences" followed by this. */
	public String getPreferencesSuffix() {
		return label + category;
	}
}
