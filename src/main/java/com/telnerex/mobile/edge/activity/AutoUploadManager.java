package com.telnerex.mobile.edge.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telnerex.mobile.edge.R;

/**
 * Decides from the device's connection whether uploads, downloads and scans may run now: any
 * connection for browsing, or the connection the user allowed for uploads in the
 * "upload_type_settings" preference (Wi-Fi only, or Wi-Fi or mobile data).
 */
public class AutoUploadManager {

    private static AutoUploadManager instance;

    private AutoUploadManager() {
    }

    public static synchronized AutoUploadManager getInstance() {
        if (instance == null) {
            instance = new AutoUploadManager();
        }
        return instance;
    }

    /**
     * True when the device has a connected network of any type.
     */
    public boolean isNetworkAvailable(Context context) {
        NetworkInfo networkInfo = getActiveNetwork(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when the connected network is one the upload setting allows: Wi-Fi only when the
     * setting is the Wi-Fi value (also when it is not set), any connection otherwise.
     */
    public boolean isDesiredNetworkAvailable(Context context, SharedPreferences prefs) {
        NetworkInfo networkInfo = getActiveNetwork(context);
        if (networkInfo == null || !networkInfo.isConnected()) {
            return false;
        }
        String wifiOnly = context.getString(R.string.pref_auto_upload_wifi);
        String uploadType = prefs.getString("upload_type_settings", wifiOnly);
        if (uploadType.equalsIgnoreCase(wifiOnly)) {
            return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return true;
    }

    private NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    }
}
