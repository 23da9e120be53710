/*
 * Keeps each client's user profiles as rows of ClientUserProfiles and turns them back into Setting
 * objects. saveProfiles and saveDefaultProfile write rows, getProfiles reads them sorted by name,
 * and findSelectedUser picks from getProfiles' result. Every method that opens the database holds
 * EdgeDatabaseHelper.dbLock from open to close.
 */
package com.telnerex.mobile.base.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telnerex.mobile.base.model.Setting;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the user profiles of each backed-up client in the ClientUserProfiles table. A profile is
 * a Setting: priority holds the client id, tag the profile name, enabled marks the default one.
 */
public class ProfileStore {

    private final EdgeDatabaseHelper helper;

    public ProfileStore(Context context) {
        helper = new EdgeDatabaseHelper(context);
    }

    /** Replaces the client's profiles with these. */
    public void saveProfiles(List<Setting> profiles, int clientId) {
        synchronized (EdgeDatabaseHelper.dbLock) {
            SQLiteDatabase db = helper.getWritableDatabase();
            // Deleting first makes the list a full replacement; an empty list leaves the client
            // with no profiles.
            db.delete("ClientUserProfiles", "client_id=?", new String[]{String.valueOf(clientId)});
            for (Setting profile : profiles) {
                ContentValues values = new ContentValues();
                values.put("client_id", clientId);
                values.put("user_profile_name", profile.getTag());
                values.put("is_selected", profile.isEnabled() ? 1 : 0);
                db.insert("ClientUserProfiles", null, values);
            }
            // Closing inside the lock keeps one method's open-use-close from interleaving with
            // another's.
            db.close();
        }
    }

    /** Makes this profile the client's default, and no other. */
    public void saveDefaultProfile(Setting profile, int clientId) {
        synchronized (EdgeDatabaseHelper.dbLock) {
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues none = new ContentValues();
            none.put("is_selected", 0);
            // Clearing every flag before setting one keeps a single default; if no row has this
            // name, the client ends with none.
            db.update("ClientUserProfiles", none, "client_id=?", new String[]{String.valueOf(clientId)});
            ContentValues selected = new ContentValues();
            selected.put("is_selected", 1);
            db.update("ClientUserProfiles", selected, "client_id=? AND user_profile_name=?", new String[]{String.valueOf(clientId), profile.getTag()});
            db.close();
        }
    }

    public List<Setting> getProfiles(int clientId) {
        List<Setting> profiles = new ArrayList<>();
        synchronized (EdgeDatabaseHelper.dbLock) {
            SQLiteDatabase db = helper.getReadableDatabase();
            // Rows come back sorted by user_profile_name; a client with no rows yields an empty
            // list, never null.
            Cursor cursor = db.query("ClientUserProfiles", null, "client_id=?", new String[]{String.valueOf(clientId)}, null, null, "user_profile_name");
            while (cursor.moveToNext()) {
                Setting profile = new Setting();
                profile.setPriority(clientId);
                profile.setTag(cursor.getString(cursor.getColumnIndex("user_profile_name")));
                // Only a stored 1 reads as selected; any other number reads as not selected.
                profile.setEnabled(cursor.getInt(cursor.getColumnIndex("is_selected")) == 1);
                profiles.add(profile);
            }
            cursor.close();
            db.close();
        }
        return profiles;
    }

    /** The client's default profile, or null where none is set. */
    public Setting findSelectedUser(int clientId) {
        // saveProfiles can store several enabled profiles; then the first by name wins, e.g.
        // "Alpha" over "Beta".
        for (Setting profile : getProfiles(clientId)) {
            if (profile.isEnabled()) {
                return profile;
            }
        }
        return null;
    }

    public void clearProfiles() {
        synchronized (EdgeDatabaseHelper.dbLock) {
            SQLiteDatabase db = helper.getWritableDatabase();
            // The where clause "1" matches every row, so profiles of all clients are removed.
            db.delete("ClientUserProfiles", "1", null);
            db.close();
        }
    }
}
