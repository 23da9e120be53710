package com.telnerex.mobile.edge.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Sends the queued uploads.
 */
public class UploadServiceUsedForAutoUpload extends Service {

    /** Set once a user has signed in. */
    public static boolean uploadAllowed = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
