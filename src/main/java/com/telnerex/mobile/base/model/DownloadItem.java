/*
 * Describes one download and moves it between Android components as a Parcel, with a nested status
 * enum whose numeric codes map to and from ints. Two setters also refresh display text through
 * DisplayFormatter: setTotalBytes writes sizeText and setEndTime writes speedText. equals and
 * hashCode look only at slot, category, lane, offset, remotePath and checksum, so progress, status
 * and the other fields do not affect identity. The Parcel constructor must read fields in exactly
 * the order writeToParcel writes them. dirty is never written, so a rebuilt copy starts with it
 * false.
 */
package com.telnerex.mobile.base.model;

import android.os.Parcel;
import android.os.Parcelable;
import com.telnerex.mobile.base.util.DisplayFormatter;

public class DownloadItem implements Parcelable {

	/**
	 * Each constant carries a code, which differs from its ordinal for DEVICE_MEMORY_INSUFFICIENT:
	 * ordinal 8, code 10. getCode and fromCode use the code, while the Parcel format uses the
	 * ordinal.
	 */
	public enum DownloadStatus  {
		NONE(0),
		DOWNLOAD_STARTED(1),
		DOWNLOAD_COMPLETE(2),
		DOWNLOAD_FAILED(3),
		DOWNLOAD_CANCELLED(4),
		IS_UPLOADING(5),
		DOWNLOAD_TOO_LARGE(6),
		DOWNLOAD_PERMISSION_NOT_AVAILABLE(7),
		DEVICE_MEMORY_INSUFFICIENT(10);

		public int code;

		DownloadStatus(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Maps an int code back to its constant. The codes 8 and 9, and any other unlisted value
		 * including negatives, fall to NONE. Example: fromCode(10) gives
		 * DEVICE_MEMORY_INSUFFICIENT and fromCode(8) gives NONE.
		 */
		public static DownloadStatus fromCode(int code) {
			DownloadStatus status;
			switch (code) {
				case 0:
					status = DownloadStatus.NONE;
					break;
				case 1:
					status = DownloadStatus.DOWNLOAD_STARTED;
					break;
				case 2:
					status = DownloadStatus.DOWNLOAD_COMPLETE;
					break;
				case 3:
					status = DownloadStatus.DOWNLOAD_FAILED;
					break;
				case 4:
					status = DownloadStatus.DOWNLOAD_CANCELLED;
					break;
				case 5:
					status = DownloadStatus.IS_UPLOADING;
					break;
				case 6:
					status = DownloadStatus.DOWNLOAD_TOO_LARGE;
					break;
				case 7:
					status = DownloadStatus.DOWNLOAD_PERMISSION_NOT_AVAILABLE;
					break;
				case 10:
					status = DownloadStatus.DEVICE_MEMORY_INSUFFICIENT;
					break;
				default:
					status = DownloadStatus.NONE;
			}
			return status;
		}

		@Override
		public String toString() {
			return "" + code;
		}
	}

	private long startTime;
	private long endTime;
	private long totalBytes;
	private int retryCount;
	private String localPath;
	private String remotePath;
	private long lastModified;
	private int priority;
	private long offset;
	private String destination;
	private String checksum;
	private int progress = 0;
	private int sequence;
	/**
	 * May be null; writeToParcel encodes null as -1 and any other value as its ordinal.
	 */
	private DownloadStatus status;
	private int lane;
	private String comment = "";
	private int groupId;
	private boolean paused;
	private boolean aborted;
	private String sourceUrl;
	private int attempts;
	private boolean visible;
	private int category;
	private String uri;
	private String thumbnailUrl;
	private int pageCount;
	private int batchSize;
	private long expectedBytes;
	private String token;
	private String ticket;
	private boolean verified;
	private boolean background;

	/**
	 * Not written to the Parcel, so a copy rebuilt from one always starts with dirty false.
	 */
	private transient boolean dirty;

	private String sizeText;
	private String speedText;

	private int slot;

	public DownloadItem() {
	}

	/**
	 * Reads in the same order writeToParcel writes. On both sides slot, for example, comes between
	 * priority and offset, not where it is declared.
	 */
	protected DownloadItem(Parcel in) {
		this.startTime = in.readLong();
		this.endTime = in.readLong();
		this.totalBytes = in.readLong();
		this.retryCount = in.readInt();
		this.localPath = in.readString();
		this.remotePath = in.readString();
		this.lastModified = in.readLong();
		this.priority = in.readInt();
		this.slot = in.readInt();
		this.offset = in.readLong();
		this.destination = in.readString();
		this.category = in.readInt();
		this.thumbnailUrl = in.readString();
		this.pageCount = in.readInt();
		this.uri = in.readString();
		this.checksum = in.readString();
		this.paused = in.readByte() != 0;
		this.aborted = in.readByte() != 0;
		this.sourceUrl = in.readString();
		this.attempts = in.readInt();
		this.visible = in.readByte() != 0;
		this.comment = in.readString();
		this.progress = in.readInt();
		int tmpStatus = in.readInt();
		// -1 restores a null status, and any other value indexes values() by ordinal. Reordering
		// or inserting enum constants therefore changes what earlier parcels decode to, and a
		// value past the last constant throws ArrayIndexOutOfBoundsException.
		this.status = tmpStatus == -1 ? null : DownloadStatus.values()[tmpStatus];
		this.sequence = in.readInt();
		this.lane = in.readInt();
		this.groupId = in.readInt();
		this.batchSize = in.readInt();
		this.expectedBytes = in.readLong();
		this.verified = in.readByte() != 0;
		this.ticket = in.readString();
		this.token = in.readString();
		this.background = in.readByte() != 0;
		this.sizeText = in.readString();
		this.speedText = in.readString();
	}

	public static final Creator<DownloadItem> CREATOR = new Creator<DownloadItem>() {
		@Override
		public DownloadItem createFromParcel(Parcel in) {
			return new DownloadItem(in);
		}

		@Override
		public DownloadItem[] newArray(int size) {
			return new DownloadItem[size];
		}
	};

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int value) {
		this.batchSize = value;
	}

	public long getExpectedBytes() {
		return expectedBytes;
	}

	public void setExpectedBytes(long value) {
		this.expectedBytes = value;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String value) {
		this.token = value;
	}

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String value) {
		this.ticket = value;
	}

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean value) {
		this.verified = value;
	}

	public boolean isBackground() {
		return background;
	}

	public void setBackground(boolean value) {
		this.background = value;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean value) {
		this.dirty = value;
	}

	public DownloadStatus getStatus() {
		return status;
	}
	public void setStatus(DownloadStatus value) { this.status = value; }

	public int getLane() {
		return lane;
	}
	public void setLane(int value) {
		this.lane = value;
	}

	public int getGroupId() {
		return groupId;
	}
	public void setGroupId(int value) {
		this.groupId = value;
	}

	public boolean isPaused() {
		return paused;
	}
	public void setPaused(boolean value) {
		this.paused = value;
	}

	public boolean isAborted() {
		return aborted;
	}
	public void setAborted(boolean value) {
		this.aborted = value;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}
	public void setSourceUrl(String value) {
		this.sourceUrl = value;
	}

	public int getAttempts() {
		return attempts;
	}
	public void setAttempts(int value) {
		this.attempts = value;
	}

	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean value) {
		this.visible = value;
	}

	public String getComment() {
		return comment;
	}
	public void setComment(String value) {
		this.comment = value;
	}

	public void setStartTime(long value) {
		this.startTime = value;
	}

	public int getSequence() {
		return sequence;
	}
	public void setSequence(int value) {
		this.sequence = value;
	}

	public String getUri() {
		return uri;
	}
	public void setUri(String value) {
		this.uri = value;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	public void setThumbnailUrl(String value) {
		this.thumbnailUrl = value;
	}

	public int getPageCount() {
		return pageCount;
	}
	public void setPageCount(int value) {
		this.pageCount = value;
	}

	public int getCategory() {
		return category;
	}
	public void setCategory(int value) {
		this.category = value;
	}

	public String getSizeText() {
		return sizeText;
	}

	public String getSpeedText() {
		return speedText;
	}

	public long getEndTime() {
		return endTime;
	}
	/**
	 * speedText is derived only here, as a time-ago string built from the end time.
	 */
	public void setEndTime(long value) {
		this.endTime = value;
		this.speedText = DisplayFormatter.getInstance().formatTimeAgo(value);
	}

	public long getTotalBytes() {
		return totalBytes;
	}
	/**
	 * sizeText is recomputed on every call with no range check, so whatever value is stored,
	 * including zero or a negative count, is passed to formatSize.
	 */
	public void setTotalBytes(long value) {
		this.totalBytes = value;
		this.sizeText = DisplayFormatter.getInstance().formatSize(Double.valueOf(value));
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int value) {
		this.retryCount = value;
	}

	public String getLocalPath() {
		return localPath;
	}
	public void setLocalPath(String value) {
		this.localPath = value;
	}

	public String getRemotePath() {
		return remotePath;
	}
	public void setRemotePath(String value) {
		this.remotePath = value;
	}

	public long getLastModified() {
		return lastModified;
	}
	public void setLastModified(long value) {
		this.lastModified = value;
	}

	public int getPriority() {
		return priority;
	}
	public void setPriority(int value) {
		this.priority = value;
	}

	public int getSlot() {
		return slot;
	}
	public void setSlot(int value) {
		this.slot = value;
	}

	public long getOffset() {
		return offset;
	}
	public void setOffset(long value) {
		this.offset = value;
	}

	public String getDestination() {
		return destination;
	}
	public void setDestination(String value) {
		this.destination = value;
	}

	public String getChecksum() {
		return checksum;
	}
	public void setChecksum(String value) {
		this.checksum = value;
	}

	public int getProgress() {
		return progress;
	}
	public void setProgress(int value) {
		this.progress = value;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + slot;
		result = prime * result + category;
		result = prime * result + lane;
		result = prime * result + (int) (offset ^ (offset >>> 32));
		result = prime * result + ((remotePath == null) ? 0 : remotePath.hashCode());
		result = prime * result + ((checksum == null) ? 0 : checksum.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object o) {
		boolean result;

		if (this == o) {
			result = true;
		} else if (o == null) {
			result = false;
		} else if (getClass() != o.getClass()) {
			result = false;
		} else {
			DownloadItem that = (DownloadItem) o;
			if (slot != that.slot) {
				result = false;
			} else if (category != that.category) {
				result = false;
			} else if (lane != that.lane) {
				result = false;
			} else if (offset != that.offset) {
				result = false;
			} else {
				// Returns at once if remotePath differs; when remotePath matches, the result comes
				// from the checksum comparison below.
				if (remotePath == null) {
					if (that.remotePath != null) {
						return false;
					}
				} else if (!remotePath.equals(that.remotePath)) {
					return false;
				}
				if (checksum == null) {
					result = that.checksum == null;
				} else {
					result = checksum.equals(that.checksum);
				}
			}
		}

		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeLong(this.startTime);
		parcel.writeLong(this.endTime);
		parcel.writeLong(this.totalBytes);
		parcel.writeInt(this.retryCount);
		parcel.writeString(this.localPath);
		parcel.writeString(this.remotePath);
		parcel.writeLong(this.lastModified);
		parcel.writeInt(this.priority);
		parcel.writeInt(this.slot);
		parcel.writeLong(this.offset);
		parcel.writeString(this.destination);
		parcel.writeInt(this.category);
		parcel.writeString(this.thumbnailUrl);
		parcel.writeInt(this.pageCount);
		parcel.writeString(this.uri);
		parcel.writeString(this.checksum);
		parcel.writeByte((byte) (this.paused ? 1 : 0));
		parcel.writeByte((byte) (this.aborted ? 1 : 0));
		parcel.writeString(this.sourceUrl);
		parcel.writeInt(this.attempts);
		parcel.writeByte((byte) (this.visible ? 1 : 0));
		parcel.writeString(this.comment);
		parcel.writeInt(this.progress);
		// -1 marks a missing status
		parcel.writeInt(this.status == null ? -1 : this.status.ordinal());
		parcel.writeInt(this.sequence);
		parcel.writeInt(this.lane);
		parcel.writeInt(this.groupId);
		parcel.writeInt(this.batchSize);
		parcel.writeLong(this.expectedBytes);
		parcel.writeByte((byte) (this.verified ? 1 : 0));
		parcel.writeString(this.ticket);
		parcel.writeString(this.token);
		parcel.writeByte((byte) (this.background ? 1 : 0));
		parcel.writeString(this.sizeText);
		parcel.writeString(this.speedText);
	}
}
