/*
 * Carries source filters plus recursive and compressed switches between Android components as a
 * Parcelable, writing each boolean as one byte.
 */
package com.telnerex.mobile.edge.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FilterOptions implements Parcelable {

    /**
     * These defaults apply only to new instances, because an unparcelled copy takes every value
     * from the parcel.
     */
    public boolean includeFiles=true, includeEmail=false, includeSharePoint =true;
    public boolean recursive, compressed;

    public FilterOptions() {
    }

    /**
     * Reads the five bytes in the same order writeToParcel writes them, and any nonzero byte
     * becomes true. Changing either order on its own scrambles the flags.
     */
    protected FilterOptions(Parcel in) {
        includeFiles = in.readByte() != 0;
        includeEmail = in.readByte() != 0;
        includeSharePoint = in.readByte() != 0;
        recursive = in.readByte() != 0;
        compressed = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (includeFiles ? 1 : 0));
        dest.writeByte((byte) (includeEmail ? 1 : 0));
        dest.writeByte((byte) (includeSharePoint ? 1 : 0));
        dest.writeByte((byte) (recursive ? 1 : 0));
        dest.writeByte((byte) (compressed ?1 : 0));
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances and arrays from a parcel.
     */
    public static final Creator<FilterOptions> CREATOR = new Creator<FilterOptions>() {
        @Override
        public FilterOptions createFromParcel(Parcel in) {
            return new FilterOptions(in);
        }

        @Override
        public FilterOptions[] newArray(int size) {
            return new FilterOptions[size];
        }
    };
}
