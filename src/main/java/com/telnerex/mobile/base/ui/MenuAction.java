package com.telnerex.mobile.base.ui;

import android.graphics.drawable.Drawable;

/**
 * One action of an ActionMenu: its id, title and icon.
 */
public class MenuAction {

	private final int id;
	private final String title;
	private final Drawable icon;

	public MenuAction(int id, String title, Drawable icon) {
		this.id = id;
		this.title = title;
		this.icon = icon;
	}

	public int getId() {
		return id;
	}

	String getTitle() {
		return title;
	}

	Drawable getIcon() {
		return icon;
	}
}
