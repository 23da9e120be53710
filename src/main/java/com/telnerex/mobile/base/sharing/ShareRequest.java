package com.telnerex.mobile.base.sharing;

import com.telnerex.mobile.base.model.SelectionItem;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A share of a folder or file as the app keeps it (a row of the shareitems table): the share
 * folder, its owner, the shared path and client, its link access and the recipients.
 */
public class ShareRequest implements Serializable, Parcelable {
	/** owner's user id */
	public int id;
	/** owner's user GUID */
	public String title;
	/** share folder id */
	public int version;
	/** share folder name */
	public String label;
	/** shared path */
	public String name;
	/** shared path as shown */
	public String description;
	/** owner id */
	public int kind;
	/** owner name */
	public String summary;
	/** client id */
	public int rank;
	/** client name */
	public String message;
	/** instance id */
	public int limit;
	/** backup set id */
	public int order;
	/** subclient id */
	public int offset;
	/** application id */
	public int state;
	/** modified time */
	public long deadline;
	/** visible */
	public boolean enabled;
	/** expiry time */
	public long created;
	/** password set */
	public boolean archived;
	/** 1 for a file */
	public int priority;
	/** on the drive */
	public boolean locked;
	/** cloud id */
	public int weight;
	public Permissions.LinkAccess access;
	public Permissions.AccessLevel accessLevel;
	/** public link */
	public String note;
	/** recipients */
	public List<SelectionItem> attachments = new ArrayList<>();
	/** share token sent with browses of a password-protected share: the verified password, Base64-encoded */
	public String reference;

	public ShareRequest() {
	}

	/** Reads the fields in the order writeToParcel writes them. */
	@SuppressWarnings("unchecked")
	protected ShareRequest(Parcel in) {
		id = in.readInt();
		title = in.readString();
		version = in.readInt();
		label = in.readString();
		name = in.readString();
		description = in.readString();
		kind = in.readInt();
		summary = in.readString();
		rank = in.readInt();
		message = in.readString();
		limit = in.readInt();
		order = in.readInt();
		offset = in.readInt();
		state = in.readInt();
		deadline = in.readLong();
		enabled = in.readByte() != 0;
		created = in.readLong();
		archived = in.readByte() != 0;
		priority = in.readInt();
		locked = in.readByte() != 0;
		weight = in.readInt();
		int linkLevel = in.readInt();
		access = linkLevel == -1 ? null : Permissions.LinkAccess.fromCode(linkLevel);
		int userLevel = in.readInt();
		accessLevel = userLevel == -1 ? null : Permissions.AccessLevel.fromCode(userLevel);
		note = in.readString();
		attachments = (List<SelectionItem>) in.readSerializable();
		reference = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeInt(version);
		dest.writeString(label);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeInt(kind);
		dest.writeString(summary);
		dest.writeInt(rank);
		dest.writeString(message);
		dest.writeInt(limit);
		dest.writeInt(order);
		dest.writeInt(offset);
		dest.writeInt(state);
		dest.writeLong(deadline);
		dest.writeByte((byte) (enabled ? 1 : 0));
		dest.writeLong(created);
		dest.writeByte((byte) (archived ? 1 : 0));
		dest.writeInt(priority);
		dest.writeByte((byte) (locked ? 1 : 0));
		dest.writeInt(weight);
		dest.writeInt(access == null ? -1 : access.getLevel());
		dest.writeInt(accessLevel == null ? -1 : accessLevel.getLevel());
		dest.writeString(note);
		dest.writeSerializable(new ArrayList<>(attachments));
		dest.writeString(reference);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<ShareRequest> CREATOR = new Creator<ShareRequest>() {
		@Override
		public ShareRequest createFromParcel(Parcel in) {
			return new ShareRequest(in);
		}

		@Override
		public ShareRequest[] newArray(int size) {
			return new ShareRequest[size];
		}
	};
}
