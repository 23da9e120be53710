package com.telnerex.mobile.edge.service;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;

import com.telnerex.mobile.base.browse.DiscussionService;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.browse.ShareFolderService;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.NotificationHelper;
import com.telnerex.mobile.edge.activity.AutoUploadManager;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FetchShareDetailsService extends IntentService {

    private static final String TAG = FetchShareDetailsService.class.getSimpleName();

    private ViewOptions account;

    public FetchShareDetailsService() {
        super("FetchShareDetailsService");
    }

    /**
     * Enters the foreground before any early return, so every path that leaves this method has
     * already called startForeground.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Run the service in the foreground while the share details are fetched.
        Notification notification = NotificationHelper.createSyncNotification(getApplicationContext());
        startForeground(55, notification);

        AutoUploadManager manager = AutoUploadManager.getInstance();

        // When syncing is not allowed nothing is fetched; the service stops once this method
        // returns.
        if (!manager.isNetworkAvailable(getApplicationContext())) {
            return;
        }
        account = LoginHandler.getCurrentSession(getApplicationContext());

        // List share folders in the background
        new ShareFolderService(getApplicationContext(), account).listShareFolders(null, true);

        if (account != null) {

            // Each account gets its own preferences file, keyed by label plus category.
            SharedPreferences settingsPreferences = getSharedPreferences("edge_preferences" + account.getLabel() + account.getCategory(), MODE_PRIVATE);
            // A missing timestamp reads as 0, so the first run always triggers the check.
            long lastCheckedTime = settingsPreferences.getLong("mongo_db_enabled_last_updated", 0);
            // Check if last Mongo DB check was more than 24 hour
            long oneDay = 24 * 60 * 60 * 1000; // hour x min x sec x millis
            if (lastCheckedTime < System.currentTimeMillis() - oneDay) {
                new DiscussionService(this).updateDiscussionEnabled();
            }
        }
    }
}
