/*
 * Orders TaskInfo objects by page size ascending first, and only among equal page sizes by the
 * FileSortOrder given at construction. compare casts both arguments and delegates to
 * compareTreeItems. Descending orders swap the operands rather than negating the result.
 */
package com.telnerex.mobile.base.util;

import com.telnerex.mobile.base.model.TaskInfo;

import java.util.Comparator;

public class TreeItemComparator implements Comparator {

    FileSortOrder sortOrder;

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareTreeItems((TaskInfo)lhs, (TaskInfo)rhs);
    }
    public TreeItemComparator(FileSortOrder _sortOrder)
    {
        this.sortOrder = _sortOrder;
    }
    public int compareTreeItems(TaskInfo h1, TaskInfo h2) {

        int returnValue = 0;

        // items are ordered by page size first
        int pageIdDifference = h1.getPageSize() - h2.getPageSize();
        // Only the sign of the difference is used, so items of equal page size stay grouped
        // together whatever sort order is chosen.
        if( pageIdDifference > 0)
            return 1;

        if( pageIdDifference < 0)
            return -1;

        switch (this.sortOrder)

        {
            case NAMEASC:
                // The name orders use the lowercased full source path, so case alone never
                // separates two items.
                returnValue = h1.getSourcePath().toLowerCase().compareTo(h2.getSourcePath().toLowerCase());
                break;

            case NAMEDESC:
                returnValue = h2.getSourcePath().toLowerCase().compareTo(h1.getSourcePath().toLowerCase());
                break;

            case FILESIZEASC:
                returnValue = Long.valueOf(h1.getEndTime()).compareTo(h2.getEndTime());
                break;

            case FILESIZEDESC:
                returnValue = Long.valueOf(h2.getEndTime()).compareTo(h1.getEndTime());
                break;

            case MODIFIEDASC:
                // The modified orders compare start times.
                returnValue = Long.valueOf(h1.getStartTime()).compareTo(h2.getStartTime());
                break;

            case MODIFIEDDESC:
                returnValue = Long.valueOf(h2.getStartTime()).compareTo(h1.getStartTime());
                break;
        }

        return returnValue;
    }
}
