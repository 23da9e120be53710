package com.telnerex.mobile.base.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Keeps the user profiles of each backed-up client in the ClientUserProfiles table.
 */
public class ProfileStore {

    private final EdgeDatabaseHelper helper;

    public ProfileStore(Context context) {
        helper = new EdgeDatabaseHelper(context);
    }

    public void clearProfiles() {
        synchronized (EdgeDatabaseHelper.dbLock) {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.delete("ClientUserProfiles", "1", null);
            db.close();
        }
    }
}
