package com.telnerex.mobile.base.sharing;

import com.telnerex.mobile.base.model.PathCrumb;

/**
 * The outcome of creating or editing a public link: the server's result (index = error code, 0 on
 * success; label = error message) and, on success only, the share as stored locally.
 */
public class ShareBinding {
	private ShareRequest request;
	private PathCrumb result;

	public ShareRequest getRequest() {
		return request;
	}

	public void setRequest(ShareRequest request) {
		this.request = request;
	}

	public PathCrumb getResult() {
		return result;
	}

	public void setResult(PathCrumb result) {
		this.result = result;
	}
}
