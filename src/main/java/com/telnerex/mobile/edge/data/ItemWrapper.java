/*
 * Holds one DownloadItem given at construction, and the class has no accessor for it.
 */
package com.telnerex.mobile.edge.data;

import com.telnerex.mobile.base.model.DownloadItem;

public class ItemWrapper {
    private DownloadItem item;
    public ItemWrapper(DownloadItem item) {
        this.item = item;
    }
}
