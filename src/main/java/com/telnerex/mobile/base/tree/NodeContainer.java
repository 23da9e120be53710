package com.telnerex.mobile.base.tree;

import java.util.List;

/**
 * One page of replies to a comment, in the order the server sent them.
 */
public class NodeContainer {

	private List<TreeNode> comments;

	public List<TreeNode> getComments() {
		return comments;
	}

	public void setComments(List<TreeNode> comments) {
		this.comments = comments;
	}
}
