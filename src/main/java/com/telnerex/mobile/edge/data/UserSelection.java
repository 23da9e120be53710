/*
 * Pairs an UploadTask, held in the field named user, with a selected flag. Both are fixed at
 * construction and read through getters.
 */
package com.telnerex.mobile.edge.data;

import com.telnerex.mobile.base.model.UploadTask;

public class UserSelection {

    private UploadTask user;
    private boolean selected;

    public UserSelection(UploadTask user, boolean selected) {
        this.user = user;
        this.selected = selected;
    }

    public UploadTask getUser() {
        return user;
    }

    public boolean getSelected() {
        return selected;
    }
}
