/*
 * Shows how much space the cache and the downloads use, and clears the cache after a confirmation
 * dialog. Both sizes are measured in onCreate and formatted into the clear_cache summary. The
 * click listener builds a yes/no dialog from a custom layout, and only the positive button clears
 * the cache and refreshes the summary.
 */
package com.telnerex.mobile.edge.fragment.settings;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.DisplayFormatter;
import com.telnerex.mobile.edge.R;

/**
 * This fragment shows cache settings.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CachePreferenceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_cache);

        // Both sizes are formatted through DisplayFormatter. downloadsSize is final so the dialog
        // listener can reuse it later.
        double cacheSize = CVUtilMethods.getTotalCacheSize(getActivity());
        final double downloadsSize = CVUtilMethods.getDownloadsSize(getActivity());

        findPreference("clear_cache").setSummary(DisplayFormatter.getInstance().formatSize(cacheSize)
                + getString(R.string._cache_)
                + DisplayFormatter.getInstance().formatSize(downloadsSize)
                + getString(R.string._downloads_));

        findPreference("clear_cache").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons. Any button other than positive,
                        // including no, falls to default and does nothing.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // After clearing, only the cache size is measured again; the
                                // downloads part of the summary keeps the value measured in
                                // onCreate.
                                CVUtilMethods.clearCache(getActivity(), false);
                                Toast.makeText(getActivity(), R.string.cache_cleared, Toast.LENGTH_SHORT).show();
                                double cacheSize = CVUtilMethods.getTotalCacheSize(getActivity());
                                findPreference("clear_cache").setSummary(DisplayFormatter.getInstance().formatSize(cacheSize)
                                        + getString(R.string._cache_)
                                        + DisplayFormatter.getInstance().formatSize(downloadsSize)
                                        + getString(R.string._downloads_));
                                break;
                            default:
                                break;
                        }
                    }
                };

                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent because the dialog builder attaches the view itself
                // through setView.
                View dialogView = inflater.inflate(R.layout.file_delete_confirm_dialog, null);
                TextView question = (TextView) dialogView.findViewById(R.id.question);
                question.setText(R.string.application_cache_warning);
                TextView deleteFileFolderNameView = (TextView) dialogView.findViewById(R.id.deleteFileName);
                deleteFileFolderNameView.setText(R.string.are_you_sure_you_want_to_continue_);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.warning_);
                builder.setView(dialogView);
                // The same listener is passed for yes and no; the switch above tells them apart by
                // which.
                builder.setPositiveButton(R.string.yes, dialogClickListener)
                        .setNegativeButton(R.string.no, dialogClickListener).show();
                return true;
            }
        });
    }
}
