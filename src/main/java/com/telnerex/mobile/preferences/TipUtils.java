/*
 * Shows a hint toast at most five times per tip key, counting displays in a preferences file
 * chosen by the current session's count, and reads the stored server version with a default.
 */
package com.telnerex.mobile.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.edge.R;

public class TipUtils {
    @SuppressWarnings("unused")
    private static final String TAG = TipUtils.class.getSimpleName();

    public static void showTip(Context context, String tip) {
        // The file name appends the session's count, so each count value keeps its own counters:
        // with count 2 the file is edge_preferences2.
        SharedPreferences sets = context.getSharedPreferences("edge_preferences"
                + LoginHandler.getCurrentSession(context).getCount(), Context.MODE_PRIVATE);
        int currentCount = sets.getInt(tip, 0);
        // While tips are still shown the stored count runs from 0 to 4; the fifth display stores
        // 5, and later calls show nothing.
        if (currentCount < 5) {
            final Toast tipToast = Toast.makeText(context, getTipText(context, tip), Toast.LENGTH_LONG);
            // Center the text (a text toast has no view of its own from Android 11)
            TextView v = tipToast.getView() == null ? null : (TextView) tipToast.getView().findViewById(android.R.id.message);
            if (v != null)
                v.setGravity(Gravity.CENTER);
            tipToast.show();
            SharedPreferences.Editor editor = sets.edit();
            // commit writes synchronously on the calling thread before showTip returns.
            editor.putInt(tip, sets.getInt(tip, 0) + 1).commit();
        }
    }

    /**
     * Maps the four known keys to string resources; any other key leaves the text null, and
     * showTip passes that null to makeText.
     */
    private static String getTipText(Context context, String tip) {
        String tipText = null;
        if ("count_my_data_tip".equals(tip))
            tipText = context.getString(R.string.mydata_doubletap);
        else if ("count_favorites_tip".equals(tip))
            tipText = context.getString(R.string.favorites_doubletap);
        else if ("count_long_click_downloads_tip".equals(tip))
            tipText = context.getString(R.string.multiple_download_select_tip);
        else if ("count_long_click_favorites_tip".equals(tip))
            tipText = context.getString(R.string.multiple_favorite_select_tip);

        return tipText;
    }

    /**
     * Returns the stored server version, or 10 if none is stored.
     */
    public static int getCsVersion(Context context) {
        // Reads from the application context's LOGIN file, which, unlike the tip counters, is not
        // split by session count.
        int DEFAULT_CS_VERSION = 10;
        return context.getApplicationContext()
                .getSharedPreferences("LOGIN", Context.MODE_PRIVATE).getInt(
                        "cs_version", DEFAULT_CS_VERSION);
    }
}
