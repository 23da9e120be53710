package com.telnerex.mobile.edge.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.ApplicationFeaturesTourActivity;
import com.telnerex.mobile.edge.activity.LandingPageListActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Class used to handle incoming messages that are sent via Firebase.
 */

public class CVFirebaseMessagingService extends FirebaseMessagingService {

    private static final String tag = CVFirebaseMessagingService.class.getSimpleName();

    // Selects the activity opened from the notification.
    private boolean hasData = false;
    private boolean pending = false;

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);

        String sharedByUser = intent.getStringExtra("sharedByUser");
        Log.d(tag, "sharedByUser: " + sharedByUser);
        String shareId = intent.getStringExtra("shareId");
        Log.d(tag, "shareId: " + shareId);
        String opType = intent.getStringExtra("opType");
        Log.d(tag, "opType: " + opType);
        String subOpType = intent.getStringExtra("subOpType");
        Log.d(tag, "subOpType: " + subOpType);

        int count = new ViewOptions().getCount();
        Log.d(tag, "User Alias" + String.valueOf(count));

        // Integer.parseInt throws NumberFormatException when sharedByUser is missing or not a
        // number; such a message is only logged. Once hasData is set, nothing here sets it back to false.
        try {
            if(count != Integer.parseInt(sharedByUser)) {
                Log.d(tag, "ID Mismatch, Shared With Me!");
                hasData = true;
            } else {
                Log.d(tag, "IDs Match, Shared By Me!");
            }
        } catch (NumberFormatException e) {
            Log.w(tag, "sharedByUser is not a number: " + sharedByUser);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        super.onMessageReceived(message);

        Context context = CVUtilMethods.appContext;
        Resources res = context.getResources();

        Bitmap icon = BitmapFactory.decodeResource(res, R.drawable.logo);

        Log.d(tag, "From: " + message.getFrom());

        hasData = message.getData().size() > 0;

        // Only messages with a notification payload are shown. A data payload sets hasData before
        // showNotification, so it steers this notification.
        if (message.getNotification() != null) {
            Log.d(tag, "Message Notification Body: " + message.getNotification().getBody());
            showNotification(message, icon);
        }
    }

    private void showNotification(RemoteMessage message, Bitmap icon) {

        // Create intent for sending the user to the target page
        Intent contentIntent;
        // hasData chooses the activity the notification opens: the tour when set, the landing list
        // otherwise.
        if(hasData) {
            contentIntent = new Intent(this, ApplicationFeaturesTourActivity.class);
        } else {
            contentIntent = new Intent(this, LandingPageListActivity.class);
        }

        // Stack is needed in order to make the back button on the resulting page work properly
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(contentIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras for every message.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setSmallIcon(R.drawable.logo);
        builder.setLargeIcon(icon);
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setAutoCancel(true);
        // getNotification() is non-null here because showNotification is only called after that
        // check.
        builder.setContentTitle(message.getNotification().getTitle());
        builder.setContentText(message.getNotification().getBody());
        builder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is fixed, so each new message replaces the previous notification instead of adding
        // another.
        notificationManager.notify(0, builder.build());
    }
}
