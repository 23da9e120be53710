/*
 * Fills the general settings screen with details of the current session, an optional drive usage
 * line and a logout action. The usage line is built from two longs in the session's preferences
 * file. It stays on the screen only when three checks all pass and is removed otherwise.
 */
package com.telnerex.mobile.edge.fragment.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.config.AppPrefs;
import com.telnerex.mobile.base.util.AppConstants;
import com.telnerex.mobile.base.util.DisplayFormatter;
import com.telnerex.mobile.edge.R;

/**
 * This fragment shows general preferences only.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GeneralPreferenceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);

        final ViewOptions session=LoginHandler.getCurrentSession(getActivity());
        // Both summaries come straight from the session object: getColor for the user name row and
        // getCategory for the server row.
        findPreference("user_name").setSummary(session.getColor());
        findPreference("server_url").setSummary(session.getCategory());

        PreferenceScreen preferenceScreen = getPreferenceScreen();
        SharedPreferences prefs = getActivity().getSharedPreferences("edge_preferences" + session.getLabel() + session.getCategory(),
                Activity.MODE_PRIVATE);
        // All three checks must hold. If any one fails, the usage item is removed from the screen
        // rather than hidden, so later lookups by its key find nothing.
        if(AppConstants.EDGE_DRIVE_ENABLED &&
                AppPrefs.isServerReachable(getActivity(), session) &&
                AppPrefs.isServicePackSevenOrLaterCheck(getActivity())) {
            // Both values default to 0 when not stored. Example: used 0 and quota 0 give only the
            // formatted used text, because the total is appended only for a positive quota.
            long quota      = prefs.getLong("total_quota_allocated", 0);
            long used       = prefs.getLong("edge_drive_space_consumed", 0);
            StringBuilder sb = new StringBuilder();
            sb.append(String.format(getString(R.string.edge_drive_quota_used), DisplayFormatter.getInstance().formatSize((double)used)));
            if(quota > 0) {
                sb.append(" ");
                sb.append(String.format(getString(R.string.edge_drive_total_quota), DisplayFormatter.getInstance().formatSize((double)quota)));
            }
            findPreference("edge_drive_usage_info").setSummary(sb.toString());
        } else {
            preferenceScreen.removePreference(findPreference("edge_drive_usage_info"));
        }

        // Logout is handed to LoginHandler with true, and returning true marks the click as
        // handled.
        findPreference("logout").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                //handle logout click here
                LoginHandler.logout(getActivity(), true);
                return true;
            }
        });
    }
}
