package com.telnerex.mobile.base.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the user profiles of each backed-up client, in a preference file of its own.
 */
public class ProfileStore {

    private final SharedPreferences preferences;

    public ProfileStore(Context context) {
        preferences = context.getSharedPreferences("client_profiles", Context.MODE_PRIVATE);
    }

    public void clearProfiles() {
        preferences.edit().clear().commit();
    }
}
