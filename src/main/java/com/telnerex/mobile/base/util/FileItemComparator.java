/*
 * Orders DownloadItem objects for a file list by a FileSortOrder fixed at construction. compare
 * casts both arguments and delegates to compareFileItems, which picks a single key for the chosen
 * order. Descending orders swap the operands rather than negating the result.
 */
package com.telnerex.mobile.base.util;

import com.telnerex.mobile.base.model.DownloadItem;

import java.util.Comparator;

public class FileItemComparator implements Comparator {

    FileSortOrder sortOrder;

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareFileItems((DownloadItem)lhs, (DownloadItem)rhs);
    }
    public FileItemComparator(FileSortOrder _sortOrder)
    {
        this.sortOrder = _sortOrder;
    }
    public int compareFileItems(DownloadItem h1, DownloadItem h2) {

        int returnValue = 0;

        switch (this.sortOrder)

        {
            case NAMEASC:
                // Compares the whole lowercased local path, so directory parts weigh before the
                // file name, and paths differing only in case compare equal.
                returnValue = h1.getLocalPath().toLowerCase().compareTo(h2.getLocalPath().toLowerCase());
                break;

            case NAMEDESC:
                returnValue = h2.getLocalPath().toLowerCase().compareTo(h1.getLocalPath().toLowerCase());
                break;

            case FILESIZEASC:
                returnValue = Long.valueOf(h1.getTotalBytes()).compareTo(h2.getTotalBytes());
                break;

            case FILESIZEDESC:
                returnValue = Long.valueOf(h2.getTotalBytes()).compareTo(h1.getTotalBytes());
                break;

            case MODIFIEDASC:
                returnValue = Long.valueOf(h1.getEndTime()).compareTo(h2.getEndTime());
                break;

            case MODIFIEDDESC:
                returnValue = Long.valueOf(h2.getEndTime()).compareTo(h1.getEndTime());
                break;
        }

        return returnValue;
    }
}
