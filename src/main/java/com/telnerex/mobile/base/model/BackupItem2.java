/*
 * Holds one backup entry's metadata, timestamps and sizes, plus ready-made display strings, and
 * moves it between Android components as a Parcel. Several setters keep a derived string in step.
 * The size setters format through DisplayFormatter. The modified, upload and delete time setters
 * feed setMaxTime, which keeps the latest of them and reformats the created and modified time
 * texts. Only the setters recompute these strings; the Parcel constructor restores them as
 * written, so a rebuilt copy shows the same text without formatting again. writeToParcel and the
 * Parcel constructor must list the fields in the same order and with the same types.
 */
package com.telnerex.mobile.base.model;

import android.os.Parcel;
import android.os.Parcelable;
import com.telnerex.mobile.base.util.DisplayFormatter;

public class BackupItem2 implements Parcelable {

	private int itemType;
	private int itemState;
	/**
	 * Starts as an empty string, but the Parcel constructor assigns whatever string was written,
	 * and that may be null.
	 */
	private String name = "";
	private String path;
	private int ownerId;
	private int sortOrder;
	private String mimeType;
	private int version;
	private String hash;
	private int revision;
	private String owner;
	private int flags;
	private String label;
	private int count;
	private String description;
	private int level;
	private String timeLabel;
	private String createdText;
	private String modifiedText;
	private long createdTime;
	private long modifiedTime;
	/**
	 * Largest time passed to setMaxTime so far, starting at zero; setMaxTime never lowers it, so a
	 * later but older timestamp leaves it unchanged.
	 */
	private long maxTime;
	private long accessTime;
	private long uploadTime;
	private long deleteTime;
	private long totalSize;
	private long downloadedSize;
	private boolean selected;
	private boolean archived;
	private boolean hidden;
	private boolean readOnly;
	private int mode;
	private String extra;
	private boolean enabled;
	private long remaining;
	private String totalSizeText;
	private String downloadedSizeText;
	/**
	 * Filled by setMaxTime with the date-only form of the time it is given, not from createdTime;
	 * getCreatedTimeText returns this value.
	 */
	private String createdTimeText;
	private String modifiedTimeText;
	private String uploadTimeText;
	private String accessTimeText;
	/**
	 * Written with writeSerializable and read back with a cast, so the object is copied by Java
	 * serialization rather than as a Parcelable.
	 */
	private CountedLabel detail;
	private int rank;
	private int order;
	private boolean pinned;

	public BackupItem2() {
	}

	/**
	 * Reads values in exactly the order writeToParcel writes them. A Parcel carries no field
	 * names, so one misplaced read shifts every later field into the wrong slot.
	 */
	protected BackupItem2(Parcel in) {
		this.itemType = in.readInt();
		this.itemState = in.readInt();
		this.name = in.readString();
		this.path = in.readString();
		this.ownerId = in.readInt();
		this.sortOrder = in.readInt();
		this.mimeType = in.readString();
		this.version = in.readInt();
		this.hash = in.readString();
		this.revision = in.readInt();
		this.owner = in.readString();
		this.flags = in.readInt();
		this.label = in.readString();
		this.count = in.readInt();
		this.description = in.readString();
		this.level = in.readInt();
		this.timeLabel = in.readString();
		this.createdText = in.readString();
		this.modifiedText = in.readString();
		this.createdTime = in.readLong();
		this.modifiedTime = in.readLong();
		this.maxTime = in.readLong();
		this.accessTime = in.readLong();
		this.uploadTime = in.readLong();
		this.deleteTime = in.readLong();
		this.totalSize = in.readLong();
		// Here and in writeToParcel, selected sits between totalSize and downloadedSize rather
		// than where it is declared, and both sides must keep that position.
		this.selected = in.readByte() != 0;
		this.downloadedSize = in.readLong();
		this.archived = in.readByte() != 0;
		this.hidden = in.readByte() != 0;
		this.readOnly = in.readByte() != 0;
		this.mode = in.readInt();
		this.extra = in.readString();
		this.enabled = in.readByte() != 0;
		this.remaining = in.readLong();
		this.totalSizeText = in.readString();
		this.downloadedSizeText = in.readString();
		this.createdTimeText = in.readString();
		this.modifiedTimeText = in.readString();
		this.uploadTimeText = in.readString();
		this.accessTimeText = in.readString();
		this.detail = (CountedLabel)in.readSerializable();
		this.rank = in.readInt();
		this.order = in.readInt();
		this.pinned = in.readByte() != 0;
	}

	/**
	 * Lets Android rebuild BackupItem2 objects from a Parcel through the protected constructor;
	 * newArray returns an array of nulls.
	 */
	public static final Creator<BackupItem2> CREATOR = new Creator<BackupItem2>() {
		@Override
		public BackupItem2 createFromParcel(Parcel in) {
			return new BackupItem2(in);
		}

		@Override
		public BackupItem2[] newArray(int size) {
			return new BackupItem2[size];
		}
	};

	public String getTotalSizeText() {
		return totalSizeText;
	}

	public String getDownloadedSizeText() {
		return downloadedSizeText;
	}

	public String getCreatedTimeText() {
		return createdTimeText;
	}

	public String getAccessTimeText() {
		return accessTimeText;
	}

	public void setItemType(int value) {
		this.itemType = value;
	}

	public int getItemType() {
		return itemType;
	}

	public void setItemState(int value) {
		this.itemState = value;
	}

	public int getItemState() {
		return itemState;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getName() {
		return name;
	}

	public void setPath(String value) {
		this.path = value;
	}

	public String getPath() {
		return path;
	}

	public void setOwnerId(int value) {
		this.ownerId = value;
	}

	public int getOwnerId() {
		return ownerId;
	}

	public void setMimeType(String value) {
		this.mimeType = value;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setVersion(int value) {
		this.version = value;
	}

	public int getVersion() {
		return version;
	}

	public void setHash(String value) {
		this.hash = value;
	}

	public String getHash() {
		return hash;
	}

	public void setRevision(int value) {
		this.revision = value;
	}

	public int getRevision() {
		return revision;
	}

	public void setOwner(String value) {
		this.owner = value;
	}

	public String getOwner() {
		return owner;
	}

	public void setFlags(int value) {
		this.flags = value;
	}

	public int getFlags() {
		return flags;
	}

	public void setLabel(String value) {
		this.label = value;
	}

	public String getLabel() {
		return label;
	}

	public void setCount(int value) {
		this.count = value;
	}

	public int getCount() {
		return count;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public String getDescription() {
		return description;
	}

	public void setLevel(int value) {
		this.level = value;
	}

	public int getLevel() {
		return level;
	}

	public void setTimeLabel(String value) {
		this.timeLabel = value;
	}

	public String getTimeLabel() {
		return timeLabel;
	}

	public void setCreatedText(String value) {
		this.createdText = value;
	}

	public String getCreatedText() {
		return createdText;
	}

	public void setModifiedText(String value) {
		this.modifiedText = value;
	}

	public String getModifiedText() {
		return modifiedText;
	}

	public void setCreatedTime(long value) {
		this.createdTime = value;
		this.accessTimeText = DisplayFormatter.getInstance().formatDateTime(value);
	}

	public long getCreatedTime() {
		return createdTime;
	}

	/**
	 * Calls setMaxTime before storing the value. Example: with maxTime 500, setModifiedTime(300)
	 * calls setMaxTime(500), so maxTime stays 500 and both texts show 500, while modifiedTime
	 * becomes 300.
	 */
	public void setModifiedTime(long value) {
		this.setMaxTime(Math.max(this.maxTime, value));
		this.modifiedTime = value;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	/**
	 * maxTime takes the larger of its old value and the argument, but both texts are formatted
	 * from the argument itself. The time setters in this class pass Math.max(maxTime, value), so
	 * in those calls the texts match maxTime.
	 */
	public void setMaxTime(long value) {
		this.maxTime = Math.max(this.maxTime, value);
		// A negative argument gives N/A for both texts. Through the time setters the argument is
		// at least maxTime, which starts at zero, so there a negative time is formatted as zero
		// unless a Parcel restored a negative maxTime.
		if (value >= 0) {
			this.createdTimeText = DisplayFormatter.getInstance().formatDate(value);
			this.modifiedTimeText = DisplayFormatter.getInstance().formatDateTime(value);
		} else {
			this.createdTimeText = "N/A";
			this.modifiedTimeText = "N/A";
		}
	}

	public long getMaxTime() {
		return maxTime;
	}

	public void setAccessTime(long value) {
		this.accessTime = value;
	}

	public long getAccessTime() {
		return accessTime;
	}

	/**
	 * Besides raising maxTime and its texts, this formats the exact upload time, not the maximum,
	 * into uploadTimeText.
	 */
	public void setUploadTime(long value) {
		this.setMaxTime(Math.max(this.maxTime, value));
		this.uploadTime = value;
		this.uploadTimeText = DisplayFormatter.getInstance().formatDateTime(value);
	}

	public long getUploadTime() {
		return uploadTime;
	}

	public void setDeleteTime(long value) {
		this.setMaxTime(Math.max(this.maxTime, value));
		this.deleteTime = value;
	}

	public long getDeleteTime() {
		return deleteTime;
	}

	/**
	 * Negative sizes are ignored, so both the size and its text keep their earlier values; zero is
	 * accepted and formatted.
	 */
	public void setTotalSize(long value) {
		if (value >= 0) {
			this.totalSize = value;
			this.totalSizeText = DisplayFormatter.getInstance().formatSize(Double.valueOf(value));
		}
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setSelected(boolean value) {
		this.selected = value;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Zero or negative input stores 0 and uses the literal 0 Bytes without calling
	 * DisplayFormatter. Example: setDownloadedSize(-5) leaves downloadedSize at 0. Only positive
	 * sizes are formatted.
	 */
	public void setDownloadedSize(long value) {
		if (value > 0) {
			this.downloadedSize = value;
			this.downloadedSizeText = DisplayFormatter.getInstance().formatSize(Double.valueOf(value));
		} else {
			this.downloadedSize = 0;
			this.downloadedSizeText = "0 Bytes";
		}
	}

	public long getDownloadedSize() {
		return downloadedSize;
	}

	public void setArchived(boolean value) {
		this.archived = value;
	}

	public boolean isArchived() {
		return archived;
	}

	public void setHidden(boolean value) {
		this.hidden = value;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setReadOnly(boolean value) {
		this.readOnly = value;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setMode(int value) {
		this.mode = value;
	}

	public int getMode() {
		return mode;
	}

	public void setExtra(String value) {
		this.extra = value;
	}

	public String getExtra() {
		return extra;
	}

	public void setEnabled(boolean value) {
		this.enabled = value;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setRemaining(long value) {
		this.remaining = value;
	}

	public long getRemaining() {
		return remaining;
	}

	public void setDetail(CountedLabel value) {
		this.detail = value;
	}

	public CountedLabel getDetail() {
		return detail;
	}

	public void setRank(int value) {
		this.rank = value;
	}

	public int getRank() {
		return rank;
	}

	public void setOrder(int value) {
		this.order = value;
	}

	public int getOrder() {
		return order;
	}

	public void setPinned(boolean value) {
		this.pinned = value;
	}

	public boolean isPinned() {
		return pinned;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeInt(this.itemType);
		parcel.writeInt(this.itemState);
		parcel.writeString(this.name);
		parcel.writeString(this.path);
		parcel.writeInt(this.ownerId);
		parcel.writeInt(this.sortOrder);
		parcel.writeString(this.mimeType);
		parcel.writeInt(this.version);
		parcel.writeString(this.hash);
		parcel.writeInt(this.revision);
		parcel.writeString(this.owner);
		parcel.writeInt(this.flags);
		parcel.writeString(this.label);
		parcel.writeInt(this.count);
		parcel.writeString(this.description);
		parcel.writeInt(this.level);
		parcel.writeString(this.timeLabel);
		parcel.writeString(this.createdText);
		parcel.writeString(this.modifiedText);
		parcel.writeLong(this.createdTime);
		parcel.writeLong(this.modifiedTime);
		parcel.writeLong(this.maxTime);
		parcel.writeLong(this.accessTime);
		parcel.writeLong(this.uploadTime);
		parcel.writeLong(this.deleteTime);
		parcel.writeLong(this.totalSize);
		parcel.writeByte((byte)(this.selected ? 1 : 0));
		parcel.writeLong(this.downloadedSize);
		parcel.writeByte((byte)(this.archived ? 1 : 0));
		parcel.writeByte((byte)(this.hidden ? 1 : 0));
		parcel.writeByte((byte)(this.readOnly ? 1 : 0));
		parcel.writeInt(this.mode);
		parcel.writeString(this.extra);
		parcel.writeByte((byte)(this.enabled ? 1 : 0));
		parcel.writeLong(this.remaining);
		parcel.writeString(this.totalSizeText);
		parcel.writeString(this.downloadedSizeText);
		parcel.writeString(this.createdTimeText);
		parcel.writeString(this.modifiedTimeText);
		parcel.writeString(this.uploadTimeText);
		parcel.writeString(this.accessTimeText);
		parcel.writeSerializable(this.detail);
		parcel.writeInt(this.rank);
		parcel.writeInt(this.order);
		parcel.writeByte((byte)(this.pinned ? 1 : 0));
	}
}
