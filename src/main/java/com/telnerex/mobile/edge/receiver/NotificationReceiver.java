/*
 * Handles the cancel action of the low-memory notification. It shows a toast and resets the
 * "device_since_recovered_memory" flag in the current user's preferences. It then logs the action
 * and removes the notification.
 */
package com.telnerex.mobile.edge.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.CurrentUserCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationReceiver extends BroadcastReceiver
{
    private static final String tag = NotificationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger logger = LoggerFactory.getLogger( NotificationReceiver.class );
        SharedPreferences preferences = null;

        ViewOptions viewOptions = CurrentUserCache.getCurrentUser();
        if (viewOptions != null ) {
            // The file name joins the cached user's label and category, so each user gets a
            // separate file. With no cached user, preferences stays null and the reset below is
            // skipped.
            preferences = context.getSharedPreferences("edge_preferences" + viewOptions.getLabel() + viewOptions.getCategory(), Context.MODE_PRIVATE);
        }

        if( intent != null )
        {
            // The toast, log and cancel run for any non-null intent, whatever its action.
            Toast.makeText( context, "Cancel clicked", Toast.LENGTH_SHORT ).show();
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean( "device_since_recovered_memory", false );
                // commit writes to disk synchronously before returning.
                editor.commit();
            }

            logger.debug( "User has acted on the low memory notification. Resetting the 'Storage increased' shared preference to false" );
            Log.d(tag, "User has acted on the low memory notification. Resetting the 'Storage increased' shared preference to false");

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Cancels the notification posted under this id; nothing happens if none with this id
            // is showing.
            notificationManager.cancel( 342312312 );

        }
    }
}
