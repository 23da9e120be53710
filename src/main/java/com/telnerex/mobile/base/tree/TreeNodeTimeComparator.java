package com.telnerex.mobile.base.tree;

import java.util.Comparator;

/**
 * Orders comments and replies by creation time, oldest first.
 */
public class TreeNodeTimeComparator implements Comparator<TreeNode> {

	@Override
	public int compare(TreeNode first, TreeNode second) {
		long firstCreated = first.getCreated();
		long secondCreated = second.getCreated();
		if (firstCreated < secondCreated) {
			return -1;
		}
		return firstCreated == secondCreated ? 0 : 1;
	}
}
