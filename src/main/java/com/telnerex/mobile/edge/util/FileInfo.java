package com.telnerex.mobile.edge.util;

/**
 * What is known of a picked document: its name as its provider shows it.
 */
public class FileInfo {

	public String fileName;
}
