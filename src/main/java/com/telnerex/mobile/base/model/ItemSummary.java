/*
 * Public holder of an int count and a title; count starts at zero, title null.
 */
package com.telnerex.mobile.base.model;

public class ItemSummary {

	public int count;
	public String title;
}
