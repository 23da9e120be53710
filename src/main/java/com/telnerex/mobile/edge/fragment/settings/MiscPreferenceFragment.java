/*
 * Loads the preferences of the About pane from pref_misc, then finds four of them by key and wires
 * them up. The version row's summary comes from the app's package info, while the help, legal and
 * feedback rows get click listeners that open a web page chosen by server version, a PDF in app
 * storage, or a dialog.
 */
package com.telnerex.mobile.edge.fragment.settings;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.telnerex.mobile.base.util.DisplayFormatter;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.fragment.FeedbackDialog;
import com.telnerex.mobile.edge.util.ShareUtils;
import com.telnerex.mobile.preferences.TipUtils;

import java.io.File;

/**
 * This fragment shows the "About" settings of the two-pane settings screen: app version, help,
 * legal notice and feedback.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MiscPreferenceFragment extends PreferenceFragment {
    /**
     * Fills the version summary and opens help, the legal PDF or the feedback dialog on click.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findPreference calls below, which look up keys defined in this XML.
        addPreferencesFromResource(R.xml.pref_misc);

        PackageInfo pinfo = null;
        try {
            // Looks up this app's own package; flags 0 is enough for versionName and
            // lastUpdateTime.
            pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // pinfo stays null only when the lookup threw, and then the summary falls back to a
        // not-available text.
        if (pinfo != null) {
            // The summary is the version name, then a fixed resource string, then the install or
            // update time formatted by DisplayFormatter.
            findPreference("version").setSummary(pinfo.versionName + getString(R.string._last_updated_) +
                    DisplayFormatter.getInstance().formatDateTime(pinfo.lastUpdateTime));
        } else {
            findPreference("version").setSummary(R.string.not_available_);
        }

        findPreference("help").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The help page depends on the CommServe version, as on the one-pane screen.
                if (TipUtils.getCsVersion(getActivity()) == 10) {
                    i.setData(Uri.parse("http://documentation.vendor.example/docs/v10/article?p=features/mobile_app/mobile_jump.htm"));
                } else if (TipUtils.getCsVersion(getActivity()) == 11) {
                    i.setData(Uri.parse("http://documentation.vendor.example/docs/v11/article?p=features/mobile_app/mobile_jump.htm"));
                }
                // Only server versions 10 and 11 set a URI, so for any other version the click
                // opens nothing.
                if (i.getData() != null) {
                    startActivity(i);
                }
                // Returning true marks the click as handled in every case.
                return true;
            }
        });

        findPreference("legal").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The path points into the app's internal files directory.
                File pdf = new File(getActivity().getFilesDir() + "/legal" + ".pdf");
                ShareUtils.openFileDefault(getActivity(), pdf.getAbsolutePath(), "legal" + ".pdf");
                return true;
            }
        });

        findPreference("feedback").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FeedbackDialog dialog = new FeedbackDialog();
                // The localized feedback title doubles as the fragment tag.
                dialog.show(getFragmentManager(), getString(R.string.feedback));
                return true;
            }
        });
    }
}
