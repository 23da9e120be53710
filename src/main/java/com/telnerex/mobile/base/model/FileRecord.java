/*
 * Serializable holder of a file's name, int size, path and int kind with plain accessors; the
 * fields are package-private, so classes in this package can also reach them directly.
 */
package com.telnerex.mobile.base.model;

import java.io.Serializable;

public class FileRecord implements Serializable {
	String name;
	int size;
	String path;
	int kind;

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}
}
