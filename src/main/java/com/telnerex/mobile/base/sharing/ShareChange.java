package com.telnerex.mobile.base.sharing;

/**
 * The shares of one path and client paired up: the private or view-link share as previous and the
 * upload-link share as current; changed where any link exists.
 */
public class ShareChange {
	public boolean changed;
	public ShareRequest previous;
	public ShareRequest current;
}
