/*
 * Alarm target that starts CVService, as a foreground service on Android 8 and later, only when
 * the current session exists, has a nonzero timestamp and is active.
 */
package com.telnerex.mobile.edge.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.NotificationHelper;

public class CVStartServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent pendingIntent) {

        ViewOptions viewOptions = LoginHandler.getCurrentSession(context);

        if (viewOptions != null && viewOptions.getTimestamp() != 0 &&
                viewOptions.isActive()) {

            Intent serviceIntent = new Intent(context, CVService.class);

            // No color is required here, unlike in CVService's own check, so the service may start
            // and then do no work.
            if (NotificationHelper.isOreoOrLater()) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }
}
