/*
 * Orders UploadTask objects by the FileSortOrder given at construction: compare casts both
 * arguments to UploadTask and hands them to compareItems, which picks the field and direction from
 * that order. Name sorts compare lowercased remote paths, while size and modified-time sorts
 * compare longs. The descending cases swap the operands rather than negating the result.
 */
package com.telnerex.mobile.base.util;

import com.telnerex.mobile.base.model.UploadTask;

import java.util.Comparator;

/**
 * Compare the files and return the order
 */
public class FileItemComparator2 implements Comparator {

    FileSortOrder sortOrder;

    @Override
    public int compare(Object o1, Object o2) {

        return compareItems((UploadTask) o1, (UploadTask) o2);
    }

    public FileItemComparator2(FileSortOrder sortOrder) {
        this.sortOrder = sortOrder;

    }

    /**
     * Compare method
     */
    public int compareItems(UploadTask item1, UploadTask item2) {
        int result = 0;
        // TRANSACTIONID and NONE reach default and leave result at 0, so every pair counts as
        // equal and a stable sort keeps the input order.
        switch (sortOrder) {
            case NAMEASC:
                result = item1.getRemotePath().toLowerCase()
                        .compareTo(item2.getRemotePath().toLowerCase());
                break;
            case NAMEDESC:
                result = item2.getRemotePath().toLowerCase()
                        .compareTo(item1.getRemotePath().toLowerCase());
                break;
            case FILESIZEASC:
                // Example: sizes 10 and 20 give a negative result, so the 10-byte task sorts
                // first.
                result = (Long.valueOf(item1.getSize())).compareTo(Long.valueOf(item2.getSize()));
                break;
            case FILESIZEDESC:
                result = (Long.valueOf(item2.getSize())).compareTo(Long.valueOf(item1.getSize()));
                break;
            case MODIFIEDASC:
                result = (Long.valueOf(item1.getModifiedAt())).compareTo(Long.valueOf(item2.getModifiedAt()));
                break;
            case MODIFIEDDESC:
                result = (Long.valueOf(item2.getModifiedAt())).compareTo(Long.valueOf(item1.getModifiedAt()));
                break;

            default:
        }

        return result;
    }
}
