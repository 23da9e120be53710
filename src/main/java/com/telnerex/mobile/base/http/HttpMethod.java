package com.telnerex.mobile.base.http;

/**
 * Request methods HttpHelper can use; only POST and PUT get a body written.
 */
public enum HttpMethod {
	POST, GET, PUT, DELETE
}
