/*
 * Public holder of a key string and a value string, both null until assigned.
 */
package com.telnerex.mobile.base.model;

public class KeyValue {

	public String key;
	public String value;
}
