package com.telnerex.mobile.edge.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telnerex.mobile.base.database.UploadDatabaseHandler;
import com.telnerex.mobile.base.model.UploadTask;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;

/**
 * Sends the queued uploads (rows of the uploadlist table).
 */
public class UploadServiceUsedForAutoUpload extends Service {

    /** Set once a user has signed in. */
    public static boolean uploadAllowed = false;

    private static volatile boolean running;
    private static volatile UploadTask currentUpload;
    private static UploadDatabaseHandler database;

    @Inject
    EventBus eventBus;

    public static boolean isRunning() {
        return running;
    }

    /** The upload being sent now, or null. */
    public static UploadTask getCurrentUpload() {
        return currentUpload;
    }

    /** Marks the upload cancelled; the service leaves a cancelled row alone. */
    public static void cancelUpload(UploadTask task) {
        task.setStatus(UploadTask.UploadStatus.UPLOAD_CANCELLED);
        if (database != null) {
            database.updateUpload(task);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        database = new UploadDatabaseHandler(this);
        running = true;
    }

    @Override
    public void onDestroy() {
        running = false;
        currentUpload = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
