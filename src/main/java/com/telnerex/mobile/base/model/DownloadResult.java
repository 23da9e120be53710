/*
 * Public holder pairing a download status with an input stream; both start null.
 */
package com.telnerex.mobile.base.model;

import java.io.InputStream;

public class DownloadResult {

	public DownloadItem.DownloadStatus status;
	public InputStream stream;
}
