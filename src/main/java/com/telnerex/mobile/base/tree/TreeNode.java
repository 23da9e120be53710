package com.telnerex.mobile.base.tree;

import android.os.Parcel;
import android.os.Parcelable;

import com.telnerex.mobile.base.model.ViewOptions;

import java.util.List;

/**
 * A comment or a reply in a discussion: its id, the discussion it belongs to, its times (epoch
 * seconds), its text and owner, the comment it answers, its depth, how many replies it has on the
 * server and the replies loaded so far. It is Parcelable so screens can pass it in arguments and
 * result intents.
 */
public class TreeNode implements Parcelable {

	private int commentId;
	/** discussion id */
	private int level;
	/** creation time */
	private long created;
	private long modifiedTime;
	/** comment text */
	private String name;
	/** owner: count = user id, icon = display name */
	private ViewOptions resource;
	/** the comment this one replies to; only its commentId is known */
	private TreeNode parent;
	/** depth, 0 for a top-level comment */
	private int count;
	/** number of replies on the server, which may be more than those loaded */
	private int order;
	/** replies loaded so far */
	private List<TreeNode> children;

	public TreeNode() {
	}

	public int getCommentId() {
		return commentId;
	}

	public void setCommentId(int commentId) {
		this.commentId = commentId;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ViewOptions getResource() {
		return resource;
	}

	public void setResource(ViewOptions resource) {
		this.resource = resource;
	}

	public TreeNode getParent() {
		return parent;
	}

	public void setParent(TreeNode parent) {
		this.parent = parent;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(commentId);
		dest.writeInt(level);
		dest.writeLong(created);
		dest.writeLong(modifiedTime);
		dest.writeString(name);
		dest.writeSerializable(resource);
		dest.writeParcelable(parent, flags);
		dest.writeInt(count);
		dest.writeInt(order);
		dest.writeTypedList(children);
	}

	/**
	 * Reads in the order writeToParcel writes. A null parent or reply list stays null.
	 */
	protected TreeNode(Parcel in) {
		commentId = in.readInt();
		level = in.readInt();
		created = in.readLong();
		modifiedTime = in.readLong();
		name = in.readString();
		resource = (ViewOptions) in.readSerializable();
		parent = in.readParcelable(TreeNode.class.getClassLoader());
		count = in.readInt();
		order = in.readInt();
		children = in.createTypedArrayList(CREATOR);
	}

	public static final Creator<TreeNode> CREATOR = new Creator<TreeNode>() {
		@Override
		public TreeNode createFromParcel(Parcel source) {
			return new TreeNode(source);
		}

		@Override
		public TreeNode[] newArray(int size) {
			return new TreeNode[size];
		}
	};
}
