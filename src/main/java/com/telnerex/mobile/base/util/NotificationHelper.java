/*
 * Builds the sync-in-progress notification. On Android O and later it uses the builder that takes
 * a channel id, and before that the legacy builder. isJellyBeanOrLater tests for API 18
 * (JELLY_BEAN_MR2).
 */
package com.telnerex.mobile.base.util;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.telnerex.mobile.edge.R;

public class NotificationHelper {

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static Notification createSyncNotification(Context context) {
        // On O and later Android shows the notification only if a channel with this id has been
        // created. Both branches otherwise set the same title, icon and priority.
        return isOreoOrLater() ?
                new NotificationCompat.Builder(context, "telnerex_edge_notification_channel")
                        .setContentTitle(
                                context.getResources().getString(R.string.sync_in_progress))
                        .setSmallIcon(R.drawable.to_hide)
                        .setPriority(3)
                        .build() :
                new NotificationCompat.Builder(context)
                        .setContentTitle(
                                context.getResources().getString(R.string.sync_in_progress))
                        .setSmallIcon(R.drawable.to_hide)
                        .setPriority(3)
                        .build();
    }
}
