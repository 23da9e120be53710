/*
 * A short-lived foreground service that, when auto upload is built in, reads the current session's
 * preferences and launches FetchLatestMediaTask if auto upload is on for a named client and the
 * desired network is available. onStartCommand shows a sync notification, runs that check on the
 * calling thread, then leaves the foreground and stops itself. START_NOT_STICKY keeps the system
 * from recreating it after it is killed.
 */
package com.telnerex.mobile.edge.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.AppConstants;
import com.telnerex.mobile.base.util.NotificationHelper;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.AutoUploadManager;
import com.telnerex.mobile.edge.activity.task.FetchLatestMediaTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoUploadService extends Service {
    private static final String tag = AutoUploadService.class.getSimpleName();
    private static Logger logger = LoggerFactory.getLogger(AutoUploadService.class);


    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = NotificationHelper.createSyncNotification(getApplicationContext());
        // On Android 8 and later, a service started with startForegroundService must call
        // startForeground promptly, so this comes before any other work.
        startForeground(55, notification);

        if (AppConstants.AUTO_UPLOAD_ENABLED) {
            scanIfEnabled(this);
        }
        // The scan runs on its own task and starts the upload service itself, so this service and
        // its notification end here.
        stopForeground(true);
        // Passing startId means the stop is ignored if a newer start request has arrived in the
        // meantime.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void scanIfEnabled(Context context) {
        // check if the user has enabled the auto upload feature or not
        ViewOptions viewOptions = LoginHandler.getCurrentSession(context);
        // The file name combines the session label and category, so each session keeps its own
        // settings.
        SharedPreferences prefs = context.getSharedPreferences("edge_preferences" + viewOptions.getLabel() + viewOptions.getCategory(), Context.MODE_PRIVATE);
        String isAutoUploadOn = prefs.getString("auto_upload_on_off",
                getString(R.string.pref_auto_upload_off));
        String clientName = prefs.getString("auto_upload_Client_name", null);
        boolean forceFetch = prefs.getBoolean("fetch_running", false);

        // Needs a client name and an on/off value equal to the 'on' string, ignoring case; a
        // missing value defaults to the 'off' string.
        if (clientName != null && isAutoUploadOn.equalsIgnoreCase(getString(R.string.pref_auto_upload_on))) {
            if (AutoUploadManager.getInstance().isDesiredNetworkAvailable(context, prefs)) {
                logger.debug("AutoUploadService - Desired network connection is available, initiating scan for new images/videos ");
                new FetchLatestMediaTask(context).execute();
            }
        }
    }
}
