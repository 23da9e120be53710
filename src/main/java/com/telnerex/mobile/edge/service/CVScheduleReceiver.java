/*
 * Schedules a repeating, inexact wake-up alarm that starts CVService, with the first run due now.
 * If auto upload is on in the current session's preferences, it also asks ShareUtils to schedule
 * the auto upload.
 */
package com.telnerex.mobile.edge.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.util.ShareUtils;

import java.util.Calendar;

public class CVScheduleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Setting up a scheduled service to run again every 15 minutes.

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();

        Intent serviceIntent = new Intent(context, CVService.class);

        // FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent instead of reusing it.
        PendingIntent pi = PendingIntent.getService(context,0,serviceIntent,PendingIntent.FLAG_CANCEL_CURRENT);

        // Adding zero seconds leaves the start time at now, so the first trigger is due at once.
        calendar.add(Calendar.SECOND, 0);
        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),AlarmManager.INTERVAL_FIFTEEN_MINUTES,pi);

        ViewOptions viewOptions = LoginHandler.getCurrentSession(context);
        SharedPreferences prefs = context.getSharedPreferences("edge_preferences" + viewOptions.getLabel() + viewOptions.getCategory(), Context.MODE_PRIVATE);
        String isAutoUploadOn = prefs.getString("auto_upload_on_off",
                context.getString(R.string.pref_auto_upload_off));
        // A missing preference counts as off, so no upload is scheduled.
        if(isAutoUploadOn.equalsIgnoreCase(context.getString(R.string.pref_auto_upload_on))) {
            ShareUtils.scheduleAutoUpload(context.getApplicationContext());
        }
    }
}
