package com.telnerex.mobile.base.tree;

import com.telnerex.mobile.base.model.PathCrumb;

/**
 * The server's answer to adding or editing a comment: the comment as saved, and the error crumb.
 */
public class NodeBinding {

	/** the comment as the server saved it */
	private TreeNode item;
	/** error: index = error code (0 on success), label = message */
	private PathCrumb owner;

	public TreeNode getItem() {
		return item;
	}

	public void setItem(TreeNode item) {
		this.item = item;
	}

	public PathCrumb getOwner() {
		return owner;
	}

	public void setOwner(PathCrumb owner) {
		this.owner = owner;
	}
}
