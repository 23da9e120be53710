/*
 * Lets the user switch detailed logging on or off and send the log files by email. The switch is
 * loaded from and saved to the session's preferences file, and each change is applied to the
 * running application at once. The send item builds an email intent from the log file path and
 * starts it.
 */
package com.telnerex.mobile.edge.fragment.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.edge.TelnerexEdgeApplication;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.util.ShareUtils;

/**
 * This fragment shows log files settings.
 */
public class LogFilesPreferenceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_logs);

        final ViewOptions session = LoginHandler.getCurrentSession(getActivity());
        final SharedPreferences prefs = getActivity().getSharedPreferences("edge_preferences" + session.getLabel() + session.getCategory(),
                Activity.MODE_PRIVATE);

        SwitchPreference enableDetailedPref    =  (SwitchPreference) findPreference("enable_detailed_logging");
        // The switch state comes from the session file, defaulting to off, rather than being left
        // to the preference's own stored state.
        boolean previousSelection = prefs.getBoolean("enable_detailed_logging", false);
        enableDetailedPref.setChecked(previousSelection);
        enableDetailedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                boolean enableDetailed= (Boolean) value;
                SharedPreferences.Editor edit=  prefs.edit();
                edit.putBoolean("enable_detailed_logging",enableDetailed);
                // commit writes synchronously, so the new value is already stored when
                // applyLoggingSettings runs next.
                edit.commit();
                TelnerexEdgeApplication application = (TelnerexEdgeApplication) getActivity().getApplication();
                application.applyLoggingSettings();
                return true;
            }
        });
        findPreference("send_log_files").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The intent built by ShareUtils is started directly from the hosting activity;
                // returning true marks the click as handled.
                Intent emailIntent = ShareUtils.createLogEmailIntent(getActivity(), ShareUtils.getLogFilePath(getActivity(),true));
                getActivity().startActivity(emailIntent);
                return true;
            }
        });
    }
}
