/*
 * Mutable result that HttpHelper fills in and ApiClient adjusts. error and errorCode are set
 * separately, so a response can carry the error flag with code 0.
 */
package com.telnerex.mobile.base.http;

public class HttpResponse {
	private int statusCode;
	
	/**
	 * Starts empty rather than null, so callers reading a failed response get an empty string.
	 */
	private String body = "";
	
	private String errorMessage;
	
	private int errorCode;
	
	private boolean error;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public boolean getError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}
}
