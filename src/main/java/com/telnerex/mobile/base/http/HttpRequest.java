/*
 * Describes one call for HttpHelper: its URL, method, optional body and extra headers. A flag
 * tells ApiClient.send whether to renew the token after a 401. Instances come only from the static
 * factories, each of which fixes the method, and the constructor rejects a null method.
 */
package com.telnerex.mobile.base.http;

import java.util.Map;

public class HttpRequest {

	private String body;

	private String url;

	private Map<String, String> headers;

	/**
	 * Sent as the Content-Type header unless an entry in headers overrides it.
	 */
	private String contentType = "application/xml";

	private String bodyType = contentType;

	private String accept = "text/xml, application/xml, application/xhtml+xml, text/html;q=0.9, text/plain;q=0.8, text/css, image/png, image/jpeg, image/gif;q=0.8, application/x-shockwave-flash, video/mp4;q=0.9, flv-application/octet-stream;q=0.8, video/x-flv;q=0.7, audio/mp4, application/futuresplash, */*;q=0.5";

	private HttpMethod method = HttpMethod.POST;
	
	/**
	 * True by default, so a 401 triggers one renewal attempt; ApiClient clears it before its
	 * retry.
	 */
	private boolean renewOnAuthFailure = true;
	
	private boolean useCache = true;

	private HttpRequest(String url, HttpMethod method, String body) {

		this.url = url;
		this.method = method;
		
		if(method == null){
			throw new IllegalArgumentException("Method can't be null");
		}
		
		this.body = body;
	}
	
	public static HttpRequest post(String url, String body) {
		return new HttpRequest(url, HttpMethod.POST, body);
	}

	public static HttpRequest put(String url, String body) {
		return new HttpRequest(url, HttpMethod.PUT, body);
	}

	/**
	 * GET requests carry no body, so HttpHelper writes nothing for them.
	 */
	public static HttpRequest get(String url) {
		return new HttpRequest(url, HttpMethod.GET, null);
	}

	/**
	 * delete accepts a body, but HttpHelper writes bodies only for POST and PUT.
	 */
	public static HttpRequest delete(String url, String body) {
		return new HttpRequest(url, HttpMethod.DELETE, body);
	}

	public String getBody() {
		return body;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getUrl() {
		return url;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public HttpMethod getMethod() {
		return method;
	}

	public boolean getRenewOnAuthFailure(){
		return renewOnAuthFailure;
	}
	
	public void setRenewOnAuthFailure(boolean renew){
		this.renewOnAuthFailure = renew;
	}
}
