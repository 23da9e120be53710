package com.telnerex.mobile.base.tree;

import com.telnerex.mobile.base.model.PathCrumb;

/**
 * The server's answer to creating or reading a discussion: the discussion, and the error crumb.
 */
public class RecordBinding {

	/** the discussion */
	private Record record;
	/** error: index = error code (0 on success), label = message */
	private PathCrumb owner;

	public Record getRecord() {
		return record;
	}

	public void setRecord(Record record) {
		this.record = record;
	}

	public PathCrumb getOwner() {
		return owner;
	}

	public void setOwner(PathCrumb owner) {
		this.owner = owner;
	}
}
