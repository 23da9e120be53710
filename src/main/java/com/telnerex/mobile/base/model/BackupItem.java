/*
 * Model of one backup file or folder entry: its path and name, sizes with display text, times,
 * client id, revision, status and UI state such as checked, selected and expanded. It can be
 * passed through Android parcels and Java serialization. equals and hashCode use only client id,
 * sequence, status, revision and name. The size setters also fill display strings through the
 * DisplayFormatter singleton. writeToParcel and the Parcel constructor must handle the fields in
 * the same order.
 */
package com.telnerex.mobile.base.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.telnerex.mobile.base.util.DisplayFormatter;

import java.io.Serializable;

/**
 * Backup System File/Folder Object
 */
public class BackupItem implements Parcelable, Serializable {



    /**
     * Private, unlike most fields, but still written to and read from the parcel.
     */
    private boolean starred;
    private String note;


    /**
     * Written last in the parcel, so a new parceled field must be added at the same position in
     * both writeToParcel and the Parcel constructor.
     */
    public String timestamp;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int sequence;
    public int depth;

    /**
     * Not transient and parceled, so a checked state survives parceling and serialization, while
     * selected does not.
     */
    public boolean checked;
    /**
     * Not written to the parcel and skipped by Java serialization, so every copy starts
     * unselected.
     */
    public transient boolean selected;

    /**
     * Whether an operation on this item (such as an export) is still running; transient like the
     * other UI state, so it resets after serialization or parceling.
     */
    public transient boolean inProgress;

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Parceled but left out of equals and hashCode.
     */
    public int priority;

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String contentType;

    public String summary;

    public boolean pinned;
    public boolean archived;
    public int rating;
    public float score;
    public boolean encrypted;

    /**
     * Null until setTotalBytes is given a non-negative value or a parcel restores the text.
     */
    public String getTotalBytesText() {
        return totalBytesText;
    }

    public String totalBytesText;
    public String bytesText;


    public long bytes;

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
        this.bytesText = DisplayFormatter.getInstance().formatTimeAgo(bytes);
    }

    /** Total size in bytes */
    public long totalBytes;

    public long getTotalBytes() {
        return totalBytes;
    }

    /**
     * Negative values are ignored entirely, so both the number and its text keep their old values.
     * For example, setTotalBytes(-1) on a new item leaves 0 and null text.
     */
    public void setTotalBytes(long totalBytes) {
        if(totalBytes >= 0) {
            this.totalBytes = totalBytes;
            this.totalBytesText = DisplayFormatter.getInstance().formatSize((double) totalBytes);
        }
    }



    public int itemType;
    /** File Path with Extension */
    public String path;
    /** File name */
    public String name;
    /** File parent path */
    public String parentPath;

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isFile() {
        // A deleted item is never a file here, but isFolder still reports the folder flag whatever
        // the deleted state.
        return !folder && !deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public long getRevision() {
        return revision;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        // Zero is ignored, so setSortOrder(0) on a new item keeps the default of -1.
        if(sortOrder != 0) {
            this.sortOrder = sortOrder;
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String owner;
    /** File folder status */
    public boolean folder;
    /** File deleted status */
    public boolean deleted;
    /** Created time */
    public long created;
    /** Last modification time */
    public long modified;
    /** Child count */
    public int childCount;
    /** Client Id */
    public int clientId;
    /** File revision */
    public long revision;
    /** Backup item status */
    public int status;
    /** Sort Order */
    public int sortOrder = -1;
    /** Label */
    public String label;
    /** Separator */
    public String separator = " ";
    /** Expanded state */
    public transient boolean expanded;
    /** Share status */
    public boolean shared;
    /** Read-only status */
    public boolean readOnly;
    /**
     * Level and extension are parceled but take no part in equality.
     */
    public int level;
    public String extension;

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Hashes the same five fields that equals compares, so equal items always hash alike. The long
     * revision is folded by XOR of its high and low halves; for example, 0x100000002 becomes 1 ^ 2
     * = 3.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + clientId;
        result = prime * result + sequence;
        result = prime * result + status;
        result = prime * result + (int) (revision ^ (revision >>> 32));
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BackupItem other = (BackupItem) obj;
        if (clientId != other.clientId)
            return false;
        if (sequence != other.sequence)
            return false;
        if (status != other.status)
            return false;
        if (revision != other.revision)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Booleans are written as bytes 1 or 0 and read back as true when non-zero. selected,
     * inProgress and expanded are not written, so they come back false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.bytes);
        dest.writeLong(this.totalBytes);
        dest.writeInt(this.itemType);
        dest.writeString(this.path);
        dest.writeString(this.name);
        dest.writeString(this.parentPath);
        dest.writeString(this.owner);
        dest.writeByte(this.starred ? (byte) 1 : (byte) 0);
        dest.writeString(this.note);
        dest.writeByte(this.folder ? (byte) 1 : (byte) 0);
        dest.writeByte(this.deleted ? (byte) 1 : (byte) 0);
        dest.writeLong(this.created);
        dest.writeLong(this.modified);
        dest.writeInt(this.childCount);
        dest.writeInt(this.clientId);
        dest.writeLong(this.revision);
        dest.writeInt(this.status);
        dest.writeInt(this.sortOrder);
        dest.writeString(this.label);
        dest.writeString(this.separator);
        dest.writeByte(this.shared ? (byte) 1 : (byte) 0);
        dest.writeByte(this.readOnly ? (byte) 1 : (byte) 0);
        dest.writeInt(this.level);
        dest.writeString(this.extension);

        dest.writeInt(this.sequence);
        dest.writeInt(this.depth);
        dest.writeByte(this.checked ? (byte) 1 : (byte) 0);
        dest.writeString(this.contentType);
        dest.writeString(this.summary);
        dest.writeByte(this.pinned ? (byte) 1 : (byte) 0);
        dest.writeInt(this.priority);
        dest.writeByte(this.archived ? (byte) 1 : (byte) 0);
        dest.writeInt(this.rating);
        dest.writeByte(this.encrypted ? (byte) 1 : (byte) 0);
        dest.writeFloat(this.score);
        dest.writeString(this.totalBytesText);
        dest.writeString(this.bytesText);
        dest.writeString(this.timestamp);
    }

    /**
     * Leaves the field defaults in place: sortOrder -1, separator " " and all else zero, false or
     * null.
     */
    public BackupItem() {
    }

    /**
     * Must read each value in the exact order and type that writeToParcel wrote it, or every later
     * field is misread.
     */
    protected BackupItem(Parcel in) {
        this.bytes = in.readLong();
        this.totalBytes = in.readLong();
        this.itemType = in.readInt();
        this.path = in.readString();
        this.name = in.readString();
        this.parentPath = in.readString();
        this.owner = in.readString();
        this.starred = in.readByte() != 0;
        this.note = in.readString();
        this.folder = in.readByte() != 0;
        this.deleted = in.readByte() != 0;
        this.created = in.readLong();
        this.modified = in.readLong();
        this.childCount = in.readInt();
        this.clientId = in.readInt();
        this.revision = in.readLong();
        this.status = in.readInt();
        this.sortOrder = in.readInt();
        this.label = in.readString();
        this.separator = in.readString();
        this.shared = in.readByte() != 0;
        this.readOnly = in.readByte() != 0;
        this.level = in.readInt();
        this.extension = in.readString();


        this.sequence = in.readInt();
        this.depth = in.readInt();
        this.checked = in.readByte() != 0;
        this.contentType = in.readString();
        this.summary = in.readString();
        this.pinned = in.readByte() != 0;
        this.priority = in.readInt();
        this.archived = in.readByte() != 0;
        this.rating = in.readInt();
        this.encrypted = in.readByte() != 0;
        this.score = in.readFloat();
        this.totalBytesText = in.readString();
        this.bytesText = in.readString();
        this.timestamp = in.readString();
    }

    /**
     * Parcelable requires this static field to rebuild items. newArray returns an array of nulls
     * of the requested size.
     */
    public static final Parcelable.Creator<BackupItem> CREATOR = new Parcelable.Creator<BackupItem>() {
        @Override
        public BackupItem createFromParcel(Parcel source) {
            return new BackupItem(source);
        }

        @Override
        public BackupItem[] newArray(int size) {
            return new BackupItem[size];
        }
    };
}
