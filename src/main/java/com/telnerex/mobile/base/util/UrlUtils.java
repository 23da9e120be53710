package com.telnerex.mobile.base.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encoding of values placed in URL query strings.
 */
public class UrlUtils {

	/**
	 * Encodes the value as UTF-8 for a query parameter, spaces becoming "+". For example
	 * "My Docs&1" gives "My+Docs%261".
	 */
	public static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			throw new IllegalStateException(e);
		}
	}
}
