package com.telnerex.mobile.base.tree;

import android.os.Parcel;
import android.os.Parcelable;

import com.telnerex.mobile.base.model.ViewOptions;

import java.util.List;

/**
 * A discussion on an item or share: its id, the entity it belongs to, its times (epoch seconds),
 * status and owner, how many comments it has on the server, and the comments loaded so far. It is
 * Parcelable so screens can pass it in arguments and result intents.
 */
public class Record implements Parcelable {

	/** discussion id, 0 while the item has no discussion */
	private int state;
	private int entityType;
	private String entityGuid;
	private long created;
	private long modified;
	/** number of comments on the server, which may be more than those loaded */
	private int flags;
	private ActivationState status;
	/** owner: count = user id */
	private ViewOptions owner;
	/** comments loaded so far */
	private List<TreeNode> children;

	public Record() {
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setEntityType(int entityType) {
		this.entityType = entityType;
	}

	public void setEntityGuid(String entityGuid) {
		this.entityGuid = entityGuid;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public void setModified(long modified) {
		this.modified = modified;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setStatus(ActivationState status) {
		this.status = status;
	}

	public void setOwner(ViewOptions owner) {
		this.owner = owner;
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
		dest.writeInt(state);
		dest.writeInt(entityType);
		dest.writeString(entityGuid);
		dest.writeLong(created);
		dest.writeLong(modified);
		dest.writeInt(this.flags);
		dest.writeSerializable(status);
		dest.writeSerializable(owner);
		dest.writeTypedList(children);
	}

	/**
	 * Reads in the order writeToParcel writes. A null comment list stays null.
	 */
	protected Record(Parcel in) {
		state = in.readInt();
		entityType = in.readInt();
		entityGuid = in.readString();
		created = in.readLong();
		modified = in.readLong();
		flags = in.readInt();
		status = (ActivationState) in.readSerializable();
		owner = (ViewOptions) in.readSerializable();
		children = in.createTypedArrayList(TreeNode.CREATOR);
	}

	public static final Creator<Record> CREATOR = new Creator<Record>() {
		@Override
		public Record createFromParcel(Parcel source) {
			return new Record(source);
		}

		@Override
		public Record[] newArray(int size) {
			return new Record[size];
		}
	};
}
