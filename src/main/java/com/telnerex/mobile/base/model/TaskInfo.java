/*
 * Carries a task's texts, counts, ordering values and timings between Android components as a
 * Parcel. writeToParcel and the Parcel constructor list the same seventeen values in the same
 * order, ending with code, and must stay in step. A new field has to go in at the same position on
 * both sides, or every later read lands in the wrong field. loading and refreshing are left out of
 * the Parcel, so a rebuilt copy always starts with both false. Every other field starts at its
 * Java default until a setter or the Parcel constructor assigns it.
 */
package com.telnerex.mobile.base.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TaskInfo implements Parcelable {

    /**
     * Not written by writeToParcel, so this flag and refreshing reset to false on any copy rebuilt
     * from a Parcel.
     */
    private transient boolean loading;
    private transient boolean refreshing;
    private String sourcePath;
    private String title;
    private String subtitle;
    private int itemCount;
    private int pageSize;
    private String summary;
    private int rank;
    private int order;
    private long startTime;
    private long endTime;
    private long elapsed;
    private long remaining;
    private int retries;
    private String note;
    private boolean enabled;
    private String reference;

	/**
	 * Public as well as reachable through getCode and setCode; both routes touch the same field,
	 * which is the last value in the Parcel.
	 */
	public int code;

	/**
	 * Leaves every field at its Java default: zero, false or null.
	 */
	public TaskInfo() {
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public int getItemCount() {
        return itemCount;
    }
    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public String getSourcePath() {
        return sourcePath;
    }
    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getSubtitle() {
        return subtitle;
    }
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getPageSize() {
        return pageSize;
    }
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getSummary() {
        return summary;
    }
    public void setSummary(String summary) {
        this.summary = summary;
    }

    public int getRank() {
        return rank;
    }
    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getOrder() {
        return order;
    }
    public void setOrder(int order) {
        this.order = order;
    }

    public long getStartTime() {
        return startTime;
    }
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getElapsed() {
        return elapsed;
    }
    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    public long getRemaining() {
        return remaining;
    }
    public void setRemaining(long remaining) {
        this.remaining = remaining;
    }

    public int getRetries() {
        return retries;
    }
    public void setRetries(int retries) {
        this.retries = retries;
    }

    public String getNote() {
        return note;
    }
    public void setNote(String note) {
        this.note = note;
    }

    public int getCode() {
        return code;
    }
    public void setCode(int code) {
        this.code = code;
    }

    public boolean isLoading() {
        return loading;
    }
    public void setLoading(boolean value) {
        this.loading = value;
    }

    public boolean isRefreshing() {
        return refreshing;
    }
    public void setRefreshing(boolean value) {
        this.refreshing = value;
    }


    public boolean isEnabled() {
        return this.enabled;
    }
    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public String getReference() {
        return reference;
    }
    public void setReference(String value) {
        this.reference = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.sourcePath);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeInt(this.itemCount);
        dest.writeInt(this.pageSize);
        dest.writeString(this.summary);
        dest.writeInt(this.rank);
        dest.writeInt(this.order);
        dest.writeLong(this.startTime);
        dest.writeLong(this.endTime);
        dest.writeLong(this.elapsed);
        dest.writeLong(this.remaining);
        dest.writeInt(this.retries);
        dest.writeString(this.note);
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeString(this.reference);
        dest.writeInt(this.code);
    }

    /**
     * Reads the seventeen values in the order writeToParcel wrote them. Fields not read here keep
     * their Java defaults, which is why loading and refreshing come back false.
     */
    protected TaskInfo(Parcel in) {
        this.sourcePath = in.readString();
        this.title = in.readString();
        this.subtitle = in.readString();
        this.itemCount = in.readInt();
        this.pageSize = in.readInt();
        this.summary = in.readString();
        this.rank = in.readInt();
        this.order = in.readInt();
        this.startTime = in.readLong();
        this.endTime = in.readLong();
        this.elapsed = in.readLong();
        this.remaining = in.readLong();
        this.retries = in.readInt();
        this.note = in.readString();
        this.enabled = in.readByte() != 0;
        this.reference = in.readString();
        this.code = in.readInt();
    }

    /**
     * Lets Android rebuild TaskInfo objects from a Parcel through the protected constructor;
     * newArray returns an array filled with nulls.
     */
    public static final Creator<TaskInfo> CREATOR = new Creator<TaskInfo>() {
        @Override
        public TaskInfo createFromParcel(Parcel source) {
            return new TaskInfo(source);
        }

        @Override
        public TaskInfo[] newArray(int size) {
            return new TaskInfo[size];
        }
    };
}
