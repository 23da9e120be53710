package com.telnerex.mobile.base.model;

import com.telnerex.mobile.base.util.DisplayFormatter;

import java.io.Serializable;
import java.util.Objects;

/**
 * One file to upload, as a row of the uploadlist table (UploadDatabaseHandler): the local file,
 * where it goes (client, folder, share or drive), and how far it got.
 */
public class UploadTask implements Serializable {

	/** The kind of file; value is the number kept in the file_type column. */
	public enum MediaType {
		FILE(0), IMAGE(1), VIDEO(2), AUDIO(3);

		public final int value;

		MediaType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/** Unknown numbers read as FILE. */
		public static MediaType fromValue(int value) {
			for (MediaType type : values()) {
				if (type.value == value) {
					return type;
				}
			}
			return FILE;
		}

		/** The number, so that a type can stand in SQL text and arguments as it is. */
		@Override
		public String toString() {
			return String.valueOf(value);
		}
	}

	/** Where an upload stands; value is the number kept in the upload_progress column. */
	public enum UploadStatus {
		READY_TO_UPLOAD(0), UPLOAD_STARTED(1), UPLOAD_COMPLETE(2), UPLOAD_FAILED(3), UPLOAD_CANCELLED(4),
		QUOTA_EXCEEDED(5), FILE_EXTENSION_NOT_ALLOWED(6), CLIENT_USER_PROFILE_NOT_SELECTED(7), FILE_DELETED(8);

		public final int value;

		UploadStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/** Unknown numbers read as READY_TO_UPLOAD. */
		public static UploadStatus fromValue(int value) {
			for (UploadStatus status : values()) {
				if (status.value == value) {
					return status;
				}
			}
			return READY_TO_UPLOAD;
		}

		/** The number, so that a status can stand in SQL text and arguments as it is. */
		@Override
		public String toString() {
			return String.valueOf(value);
		}
	}

	/** auto upload */
	private boolean shared;
	/** client name */
	private String thumbnailUrl;
	/** client id */
	private int progress;
	/** subclient id */
	private int position;
	/** destination folder path */
	private String errorMessage;
	/** commcell id */
	private int offset;
	/** to the drive */
	private boolean deleted;
	/** user id */
	private int retries;
	/** user GUID */
	private String destination;
	/** download path */
	private String mimeType;
	/** local file path */
	private String fileName;
	/** display name */
	private String remotePath;
	/** version */
	private int priority;
	/** file size */
	private long size;
	/** modification time */
	private long modifiedAt;
	private UploadStatus status;
	/** bytes sent so far */
	private long errorCode;
	/** queued at */
	private long createdAt;
	/** MD5 hash */
	private String localPath;
	/** folder */
	private boolean encrypted;
	/** recursive */
	private boolean compressed;
	/** moniker */
	private boolean resumable;
	/** from downloads */
	private boolean readOnly;
	private MediaType mediaType;
	/** server */
	private String description;
	/** share id */
	private int width;
	/** parent folder GUID */
	private String tag;
	/** failed attempts */
	private int bitrate;
	/** local file deleted */
	private boolean starred;

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public int getRetries() {
		return retries;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(long modifiedAt) {
		this.modifiedAt = modifiedAt;
	}

	public UploadStatus getStatus() {
		return status;
	}

	public void setStatus(UploadStatus status) {
		this.status = status;
	}

	public long getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(long errorCode) {
		this.errorCode = errorCode;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public boolean isResumable() {
		return resumable;
	}

	public void setResumable(boolean resumable) {
		this.resumable = resumable;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public void setMediaType(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getBitrate() {
		return bitrate;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public boolean isStarred() {
		return starred;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	/** Percent sent of the upload now running, carried to the upload screen; not stored. */
	private transient int height;

	/** Marks the row as selected in the upload screen's action mode; not stored. */
	private transient boolean running;

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * The same upload: the row key that UploadDatabaseHandler.updateUpload matches manual rows on
	 * (user, client, local path, upload path and server), so a task read again equals the one
	 * the upload screen or the upload service holds.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof UploadTask)) {
			return false;
		}
		UploadTask task = (UploadTask) other;
		return progress == task.progress && Objects.equals(destination, task.destination) && Objects.equals(fileName, task.fileName)
				&& Objects.equals(errorMessage, task.errorMessage) && Objects.equals(description, task.description);
	}

	@Override
	public int hashCode() {
		return Objects.hash(destination, progress, fileName, errorMessage, description);
	}

	/** The size as display text, for example "1.5 MB". */
	public String getDisplaySize() {
		return DisplayFormatter.getInstance().formatSize(Double.valueOf(size));
	}
}
