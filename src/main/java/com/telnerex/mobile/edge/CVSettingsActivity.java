/*
 * Builds and runs the settings screen for account, auto-upload, security, cache, log and about
 * options. Below extra-large screen size it is one stacked list; on extra-large screens it is
 * header-driven fragments. On the single-list path, onPostCreate inserts a toolbar and calls
 * buildPreferenceScreen, which appends each preference XML under a category heading and wires
 * listeners that write into a per-session shared-preferences file named "edge_preferences" plus
 * the session's label and category. Turning auto-upload on or off is parked in pendingChange until
 * storage read permission is confirmed, then applied by applyAutoUploadChange, either at once or
 * from onRequestPermissionsResult. onResume re-reads the stored values each time the screen
 * returns, so values written by the passcode and folder-chooser activities appear in summaries and
 * enabled states.
 */
package com.telnerex.mobile.edge;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnerex.mobile.base.activity.PasscodeActivity;
import com.telnerex.mobile.base.activity.PasscodeLockActivity;
import com.telnerex.mobile.base.activity.PasscodeLockPreferenceActivity;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.config.AppPrefs;
import com.telnerex.mobile.base.database.ClientDatabase;
import com.telnerex.mobile.base.database.UploadDatabaseHandler;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.UploadTask;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.AppConstants;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.Customization;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.base.util.DisplayFormatter;
import com.telnerex.mobile.base.util.FlagSet;
import com.telnerex.mobile.edge.activity.AutoUploadManager;
import com.telnerex.mobile.edge.activity.LandingPageListActivity;
import com.telnerex.mobile.edge.activity.task.FeedbackTask;
import com.telnerex.mobile.edge.activity.task.FetchLatestMediaTask;
import com.telnerex.mobile.edge.activity.task.PhotoDeleteTask;
import com.telnerex.mobile.edge.activity.upload.AutoUploadPreferences;
import com.telnerex.mobile.edge.fragment.FeedbackDialog;
import com.telnerex.mobile.edge.fragment.settings.AutoUploadPreferenceFragment;
import com.telnerex.mobile.edge.fragment.settings.CachePreferenceFragment;
import com.telnerex.mobile.edge.fragment.settings.GeneralPreferenceFragment;
import com.telnerex.mobile.edge.fragment.settings.LogFilesPreferenceFragment;
import com.telnerex.mobile.edge.fragment.settings.MiscPreferenceFragment;
import com.telnerex.mobile.edge.fragment.settings.SecurityPreferenceFragment;
import com.telnerex.mobile.edge.service.AutoUploadService;
import com.telnerex.mobile.edge.util.ShareUtils;
import com.telnerex.mobile.preferences.TipUtils;

import java.io.File;
import java.util.List;

/**
 * Settings activity that also receives feedback submitted from FeedbackDialog through
 * submitFeedback.
 */
public class CVSettingsActivity extends PasscodeLockPreferenceActivity implements FeedbackDialog.FeedbackListener {
    /**
     * Last auto-upload on/off change waiting on the storage permission; each new change overwrites
     * it. The permission callback applies whatever value it holds at that moment.
     */
    public PendingPreferenceChange pendingChange;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only acts on results
     * carrying this code.
     */
    private final static int permissionRequestCode = 0;
    /**
     * Set in onCreate from the launching intent and read again in onBuildHeaders, so the
     * auto-upload header is selected when the activity was opened from a notification.
     */
    boolean fromNotification;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is absent for normal launches, so the default false keeps the regular screen.
        fromNotification =  getIntent().getBooleanExtra("coming_from_a_notification", false);
        // Jumping to a header only makes sense in the multi-pane layout; the single list built for
        // smaller screens has no headers to switch to.
        if (fromNotification && ! isSmallScreen(this) ) {
            Log.d("CVPreferenceActivity", "This activity was opened from a notification");
            switchToHeader(AutoUploadPreferenceFragment.class.getName(), null);
        }
        if (fromNotification) {
            // Opened from the low memory notification: reset the flag and dismiss the notification
            ViewOptions viewOptions = CurrentUserCache.getCurrentUser();
            // Without a cached user there is no preference file to reset, so the notification is
            // also left in place.
            if (viewOptions != null) {
                // The file name must match the one used everywhere else: "edge_preferences"
                // followed by the label and the category of the same session.
                SharedPreferences sharedPreferences = getSharedPreferences("edge_preferences" + viewOptions.getLabel() + viewOptions.getCategory(), MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("device_since_recovered_memory", false);
                // commit writes synchronously, so the reset flag is stored before the notification
                // is cancelled.
                editor.commit();
                Log.d("CVPreferenceActivity", "User has acted on the low memory notification. Resetting the 'Storage increased' shared preference to false");
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    // The id must be the same one used when the notification was posted, or cancel
                    // has no effect.
                    notificationManager.cancel(342312312);
                }
            }
        }
        // A null colour means no customization, so the default status bar colour is kept.
        if(Customization.getColor(R.layout.toolbar)!=null){
            getWindow().setStatusBarColor(Customization.getColor(R.layout.toolbar));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            // Only one permission is requested, so only the first result is checked. An empty
            // result array, which happens when the request is interrupted, or a denial means the
            // pending change is never applied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                applyAutoUploadChange(pendingChange);
            }
        }
    }


    /**
     * Applies an auto-upload on/off selection, carried in the pending change, to the per-session
     * preferences and the dependent settings. The two branches only run when the new value differs
     * from the stored one, case-insensitively. Re-selecting the current value therefore skips both
     * and only updates the summary at the end. newValue is cast to String because a ListPreference
     * reports its entry values as strings.
     */
    public void applyAutoUploadChange(final PendingPreferenceChange pendingPreferenceChange) {
        // The session supplies the count and category used to look up the drive client below.
        ViewOptions viewOptions = LoginHandler.getCurrentSession(this);
        Preference autoUploadSettings = pendingPreferenceChange.preference;
        SharedPreferences prefs = pendingPreferenceChange.prefs;
        Object newValue = pendingPreferenceChange.newValue;
        ClientDatabase clientDatabase = pendingPreferenceChange.clientDatabase;

        // When nothing has been stored yet, the comparison treats auto-upload as off.
        String autoUploadOnOff = prefs.getString("auto_upload_on_off", getString(R.string.pref_auto_upload_off));
        // Change to ON
        if(!autoUploadOnOff.equalsIgnoreCase((String) newValue)&&((String)newValue).equalsIgnoreCase(getString(R.string.pref_auto_upload_on))) {
            // A stored client name means a destination was already chosen, so the upload can start
            // without the folder chooser.
            String autoUploadClientName = prefs.getString("auto_upload_Client_name",null);
            //if client name is set, then no need to launch landingpage list.
            if(autoUploadClientName!=null&& !TextUtils.isEmpty(autoUploadClientName)) {


                // In this path the new on/off value is written immediately and then a fetch is
                // attempted and future uploads are scheduled.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("auto_upload_on_off",(String) newValue);
                editor.commit();

                //invoke auto upload
                syncAutoUpload(getApplicationContext(), true);
            }
            //otherwise trigger the folder chooser
            else {
                // Without a stored destination, the drive client record for this session decides
                // between reusing its settings and asking the user for a folder.
                BackupItem2 currentClient = clientDatabase.getDriveClient(viewOptions.getCount(), viewOptions.getCategory());
                FlagSet myflags ;
                // Stays false when no client record exists, which sends the flow to the chooser.
                boolean isAutoUploadClient = false;
                if(currentClient!=null){
                    myflags = new FlagSet(currentClient.getRemaining());
                    // Bit 5 of the client's flag set, built from getRemaining, selects the branch
                    // that saves settings straight from the client record.
                    isAutoUploadClient = myflags.isBit5Set();
                }
                if(isAutoUploadClient){
                    AutoUploadPreferences autoUploadPrefs = AutoUploadPreferences.getInstance(this);
                    // A failed save schedules nothing; the dependent preferences are still enabled
                    // below.
                    boolean isSuccess = autoUploadPrefs.saveSettings(currentClient);
                    if(isSuccess)
                        syncAutoUpload(getApplicationContext(), true);
                }

                else {//launch chooser
                    // Opens the landing page list in folder-choosing mode. This is the same intent
                    // the "upload_folder" click listener starts, including setting the shared
                    // logoutPending flag first.
                    Intent i = new Intent(CVSettingsActivity.this, LandingPageListActivity.class);
                    i.putExtra("choose_auto_upload_folder", true);
                    PasscodeLockActivity.logoutPending = true;
                    startActivity(i);
                }
            }


            // These dependent options are enabled for every off-to-on change, including when the
            // chooser was just launched and no folder is stored yet.
            autoUploadSettings = findPreference("upload_folder");
            autoUploadSettings.setEnabled(true);
            autoUploadSettings = (ListPreference) findPreference("upload_type_settings");
            autoUploadSettings.setEnabled(true);
            autoUploadSettings = (ListPreference) findPreference("upload_content_settings");
            autoUploadSettings.setEnabled(true);
            autoUploadSettings = (CheckBoxPreference) findPreference("create_month_year_folder");
            autoUploadSettings.setEnabled(true);
            autoUploadSettings = findPreference("free_up_storage");
            autoUploadSettings.setEnabled(true);

            // Re-read after any write above. In the chooser and client-flag paths this method has
            // written nothing, so these reflect the previously stored values.
            String onOff = prefs.getString("auto_upload_on_off", getString(R.string.pref_auto_upload_off));
            String autoUploadNetworkCondition = prefs.getString("upload_type_settings", getString(R.string.pref_auto_upload_wifi));
            String autoUploadType = prefs.getString("upload_content_settings", getString(R.string.pref_auto_upload_photos));
            String autoUploadFolder = prefs.getString("auto_upload_folder", null);
            autoUploadClientName = prefs.getString("auto_upload_Client_name", null);
            boolean isEdgeDriveSub = prefs.getBoolean("is_auto_upload_to_edge_drive", false);

            // Both null and an empty string count as no folder selected.
            if (autoUploadFolder!=null&&autoUploadFolder.length() > 0) {
                if (isEdgeDriveSub) {
                    // For uploads into the drive area, the drive client's detail count is used as
                    // the drive path. It replaces the prefix of the decoded folder.
                    String edgeDrivePath = String.valueOf(new ClientDatabase(getApplication()).getDriveClient(viewOptions.getCount(), viewOptions.getCategory()).getDetail().getCount());
                    // decodeHexEscapes runs before the prefix replacement, so the replacement sees
                    // the readable folder path.
                    autoUploadFolder = CVUtilMethods.replacePrefixWithDrive(edgeDrivePath, CVUtilMethods.decodeHexEscapes(autoUploadFolder));
                } else {
                    autoUploadFolder = CVUtilMethods.decodeHexEscapes(autoUploadFolder);
                }
                autoUploadSettings = findPreference("upload_folder");
                // Summary has the form client;folder, for example client "Laptop" and folder
                // "/Photos" give "Laptop;/Photos".
                autoUploadSettings.setSummary(autoUploadClientName + ";" + autoUploadFolder);
            } else {
                autoUploadSettings = findPreference("upload_folder");
                // With no folder stored, a fixed "not selected" text is shown instead of client
                // and folder.
                autoUploadSettings.setSummary(getString(R.string.pref_folder_not_selected));
            }
            ((ListPreference) findPreference("upload_settings")).setValue(onOff);
            ((ListPreference) findPreference("upload_settings")).setSummary(onOff);
            ((ListPreference) findPreference("upload_type_settings")).setValue(autoUploadNetworkCondition);
            ((ListPreference) findPreference("upload_type_settings")).setSummary(autoUploadNetworkCondition);
            ((ListPreference) findPreference("upload_content_settings")).setValue(autoUploadType);
            ((ListPreference) findPreference("upload_content_settings")).setSummary(autoUploadType);
        }
        // Change to OFF
        if(!autoUploadOnOff.equalsIgnoreCase((String)newValue)&&((String)newValue).equalsIgnoreCase(getString(R.string.pref_auto_upload_off))) {
            // Turning off disables the same five dependent options that turning on enables.
            autoUploadSettings = findPreference("upload_folder");
            autoUploadSettings.setEnabled(false);
            autoUploadSettings = (ListPreference) findPreference("upload_type_settings");
            autoUploadSettings.setEnabled(false);
            autoUploadSettings = (ListPreference) findPreference("upload_content_settings");
            autoUploadSettings.setEnabled(false);
            autoUploadSettings = (CheckBoxPreference) findPreference("create_month_year_folder");
            autoUploadSettings.setEnabled(false);
            autoUploadSettings = findPreference("free_up_storage");
            autoUploadSettings.setEnabled(false);



            // Turning off also resets the network condition to the Wi-Fi default, so the next
            // activation starts from Wi-Fi. Its summary is updated to match.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("auto_upload_on_off",(String) newValue);
            editor.putString("upload_type_settings", getString(R.string.pref_auto_upload_wifi));
            ((ListPreference) findPreference("upload_type_settings")).setSummary(getString(R.string.pref_auto_upload_wifi));
            ((ListPreference) findPreference("upload_settings")).setDefaultValue(getString(R.string.pref_auto_upload_off));
            // Commit happens after the preference objects are updated but before the service is
            // stopped, so the stored state is off before any upload work is cancelled.
            editor.commit();

            // Stop auto-upload services
            Intent i = new Intent(CVSettingsActivity.this, AutoUploadService.class);
            // Stopping the service ends running uploads; cancelAutoUpload then removes scheduled
            // ones, so neither path keeps going.
            stopService(i);
            ShareUtils.cancelAutoUpload(getApplicationContext());

        }

        // Runs for every call, whether or not either branch above ran, so the on/off list always
        // shows the chosen value.
        pendingPreferenceChange.preference.setSummary((String)newValue);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The toolbar is added here rather than in onCreate because the list view and its parents
        // exist by this point.
        super.onPostCreate(savedInstanceState);

        // Walks three levels up from the platform list view to reach the LinearLayout that holds
        // it. The cast depends on the platform's preference layout having that shape.
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        // Inflated with root as parent for layout parameters but not attached; addView below
        // attaches it at index 0 so it sits above the list.
        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
        // As with the status bar, a null colour keeps the toolbar's own background.
        if(Customization.getColor(R.layout.settings_toolbar)!=null) {
            bar.setBackgroundColor(Customization.getColor(R.layout.settings_toolbar));
        }
        root.addView(bar, 0);
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow closes the settings screen, the same as the home item in
                // onOptionsItemSelected.
                finish();
            }
        });
        bar.setNavigationIcon(R.drawable.ic_back_button);
        // Builds the single-list screen only after the toolbar exists; on extra-large screens the
        // method returns at once and the headers are used instead.
        buildPreferenceScreen();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passcode screens are started with a request code, but their results are not read here;
        // onResume re-reads the stored passcode and password instead.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The app-lock list keeps its value in the default preferences. The per-session passcode
        // and password read below override what it shows.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String selectedValue = prefs.getString("enable_app_lock", getString(R.string.none));
        // Every exception in this block is caught and ignored, such as a preference missing from
        // the current layout. Updates after the failing line are skipped for this resume.
        try{
            ((ListPreference) findPreference("enable_app_lock")).setValue(selectedValue);
            ((ListPreference) findPreference("enable_app_lock")).setSummary(selectedValue);

            ViewOptions viewOptions = LoginHandler.getCurrentSession(getApplication());
            // Opened fresh on each resume so the current session's file is used even if the
            // session changed while the screen was away.
            final SharedPreferences prefs2 = getSharedPreferences("edge_preferences"+viewOptions.getLabel() + viewOptions.getCategory(), MODE_PRIVATE);
            Preference autoUploadSettings=null;
            // When auto-upload is disabled app-wide, its preferences are neither refreshed nor
            // enabled or disabled here.
            if(AppConstants.AUTO_UPLOAD_ENABLED){
                String onOff = prefs2.getString("auto_upload_on_off", getString(R.string.pref_auto_upload_off));
                String autoUploadNetworkCondition = prefs2.getString("upload_type_settings", getString(R.string.pref_auto_upload_wifi));
                String autoUploadType = prefs2.getString("upload_content_settings", getString(R.string.pref_auto_upload_photos));
                String folderName = prefs2.getString("auto_upload_folder", null);
                String autoUploadClientName = prefs2.getString("auto_upload_Client_name", null);
                boolean isAutoUploadToEdgeDriveSub = prefs2.getBoolean("is_auto_upload_to_edge_drive", false);
                // Month-year folder defaults to unchecked when never stored.
                boolean isMonthYearFolder = prefs2.getBoolean("auto_upload_month_year_folder", false);

                // Same summary rules as in applyAutoUploadChange: decoded folder, with the drive
                // prefix replaced for drive uploads, shown as client;folder.
                if (folderName!=null&&folderName.length() > 0) {
                    if (isAutoUploadToEdgeDriveSub) {
                        ClientDatabase clientDatabase = new ClientDatabase(getApplication());
                        String edgeDrivePath = String.valueOf(clientDatabase.getDriveClient(viewOptions.getCount(), viewOptions.getCategory()).getDetail().getCount());
                        folderName = CVUtilMethods.replacePrefixWithDrive(edgeDrivePath, CVUtilMethods.decodeHexEscapes(folderName));
                    } else {
                        folderName = CVUtilMethods.decodeHexEscapes(folderName);
                    }
                    autoUploadSettings = findPreference("upload_folder");
                    autoUploadSettings.setSummary(autoUploadClientName + ";" + folderName);
                } else {
                    autoUploadSettings = findPreference("upload_folder");
                    autoUploadSettings.setSummary(getString(R.string.pref_folder_not_selected));
                }
                ((ListPreference) findPreference("upload_settings")).setValue(onOff);
                ((ListPreference) findPreference("upload_settings")).setSummary(onOff);
                ((ListPreference) findPreference("upload_type_settings")).setValue(autoUploadNetworkCondition);
                ((ListPreference) findPreference("upload_type_settings")).setSummary(autoUploadNetworkCondition);
                ((ListPreference) findPreference("upload_content_settings")).setValue(autoUploadType);
                ((ListPreference) findPreference("upload_content_settings")).setSummary(autoUploadType);
                ((CheckBoxPreference) findPreference("create_month_year_folder")).setChecked(isMonthYearFolder);


                // Case-insensitive match against the stored off value decides whether the five
                // dependent options are usable. Any other stored value enables them.
                if(onOff.equalsIgnoreCase(getString(R.string.pref_auto_upload_off))){
                    autoUploadSettings = findPreference("upload_folder");
                    autoUploadSettings.setEnabled(false);
                    autoUploadSettings = (ListPreference) findPreference("upload_type_settings");
                    autoUploadSettings.setEnabled(false);
                    autoUploadSettings = (ListPreference) findPreference("upload_content_settings");
                    autoUploadSettings.setEnabled(false);
                    autoUploadSettings = (CheckBoxPreference) findPreference("create_month_year_folder");
                    autoUploadSettings.setEnabled(false);
                    autoUploadSettings = findPreference("free_up_storage");
                    autoUploadSettings.setEnabled(false);




                }else {
                    autoUploadSettings = findPreference("upload_folder");
                    autoUploadSettings.setEnabled(true);
                    autoUploadSettings = (ListPreference) findPreference("upload_type_settings");
                    autoUploadSettings.setEnabled(true);
                    autoUploadSettings = (ListPreference) findPreference("upload_content_settings");
                    autoUploadSettings.setEnabled(true);
                    autoUploadSettings = (CheckBoxPreference) findPreference("create_month_year_folder");
                    autoUploadSettings.setEnabled(true);
                    autoUploadSettings = findPreference("free_up_storage");
                    autoUploadSettings.setEnabled(true);

                }
            }

            // The presence of a stored PIN or password, not the list value, decides whether the
            // lock options are offered.
            String passcode = prefs2.getString("edge_passcode", null);
            String password = prefs2.getString("edge_password", null);
            if (passcode != null || password != null){
                // App lock is enabled, allow access to auto lock options.
                findPreference("app_lock_timeout").setEnabled(true);
                findPreference("erase_data").setEnabled(true);
            }
            else {
                // App lock is disabled, prevent access to security settings.
                findPreference("app_lock_timeout").setEnabled(false);
                findPreference("erase_data").setEnabled(false);
                // With no lock, "change" has nothing to change, and the list is forced to show
                // "none" whatever the default preferences held.
                findPreference("change_security_value").setEnabled(false);
                ((ListPreference) findPreference("enable_app_lock")).setValue(getString(R.string.none));
                ((ListPreference) findPreference("enable_app_lock")).setSummary(getString(R.string.none));
            }
            // The click listener is attached on every resume, replacing the previous one, and its
            // title switches to "change PIN".
            if(passcode != null){
                ((ListPreference) findPreference("enable_app_lock")).setValue(getString(R.string.pin));
                ((ListPreference) findPreference("enable_app_lock")).setSummary(getString(R.string.pin));
                findPreference("change_security_value").setEnabled(true);
                findPreference("change_security_value").setTitle(R.string.change_pin);
                findPreference("change_security_value").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The session and stored PIN are read again at click time, so a PIN
                        // changed since this resume is the one passed as the old value.
                        ViewOptions viewOptions = LoginHandler.getCurrentSession(getApplication());
                        SharedPreferences prefs = getSharedPreferences("edge_preferences"+viewOptions.getLabel() + viewOptions.getCategory(), MODE_PRIVATE);
                        String passcode = prefs.getString("edge_passcode", null);

                        // If the PIN was removed in the meantime, the click does nothing but still
                        // reports it as handled.
                        if(passcode!=null){
                            Intent i = new Intent(CVSettingsActivity.this,PasscodeActivity.class);
                            i.putExtra("PREF_FILE", "edge_preferences" + viewOptions.getLabel() + viewOptions.getCategory());
                            i.putExtra("PREF_MODE", MODE_PRIVATE);
                            i.putExtra("PASSCODE_CHANGE", true);
                            i.putExtra("PASSCODE_OLD", passcode);
                            // UI_MODE 0 is used for every PIN screen in this class and 1 for every
                            // password screen.
                            i.putExtra("UI_MODE", 0);
                            startActivityForResult(i, 51966);
                        }
                        return true;
                    }
                });


            }
            // Checked after the PIN block, so when both a PIN and a password are stored the list
            // ends up showing password and the change listener is the password one.
            if(password != null){
                ((ListPreference) findPreference("enable_app_lock")).setValue(getString(R.string.password));
                ((ListPreference) findPreference("enable_app_lock")).setSummary(getString(R.string.password));
                findPreference("change_security_value").setEnabled(true);
                findPreference("change_security_value").setTitle(R.string.change_password);
                findPreference("change_security_value").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        ViewOptions viewOptions = LoginHandler.getCurrentSession(getApplication());
                        SharedPreferences prefs = getSharedPreferences("edge_preferences"+viewOptions.getLabel() + viewOptions.getCategory(), MODE_PRIVATE);
                        String password = prefs.getString("edge_password", null);

                        if(password!=null){
                            Intent i = new Intent(CVSettingsActivity.this,PasscodeActivity.class);
                            i.putExtra("PREF_FILE", "edge_preferences"+viewOptions.getLabel() + viewOptions.getCategory());
                            i.putExtra("PREF_MODE", MODE_PRIVATE);
                            i.putExtra("PASSCODE_CHANGE", true);
                            i.putExtra("PASSWORD_OLD", password);
                            i.putExtra("UI_MODE", 1);
                            startActivityForResult(i, 51966);
                        }
                        return true;
                    }
                });
            }



            // Timeout values are milliseconds, for example 300000 ms is 5 minutes, matching the
            // summary text. A value outside these four leaves the summary as it was.
            String value = prefs.getString("app_lock_timeout", "0");
            if(value.equalsIgnoreCase("0")){
                ((ListPreference) findPreference("app_lock_timeout")).setSummary(getString(R.string.immediately));
            }
            if(value.equalsIgnoreCase("300000")){
                ((ListPreference) findPreference("app_lock_timeout")).setSummary(getString(R.string.after_5_minutes_of_inactivity));
            }
            if(value.equalsIgnoreCase("600000")){
                ((ListPreference) findPreference("app_lock_timeout")).setSummary(getString(R.string.after_10_minutes_of_inactivity));
            }
            if(value.equalsIgnoreCase("900000")){
                ((ListPreference) findPreference("app_lock_timeout")).setSummary(getString(R.string.after_15_minutes_of_inactivity));
            }

            // Erase values count failed unlock tries, with "0" shown as never. Like the timeout,
            // it is read from the default preferences.
            value = prefs.getString("erase_data", "0");
            if(value.equalsIgnoreCase("0")){
                ((ListPreference) findPreference("erase_data")).setSummary(getString(R.string.never));
            }
            if(value.equalsIgnoreCase("5")){
                ((ListPreference) findPreference("erase_data")).setSummary(getString(R.string.after_5_tries));
            }
            if(value.equalsIgnoreCase("10")){
                ((ListPreference) findPreference("erase_data")).setSummary(getString(R.string.after_10_tries));
            }
            if(value.equalsIgnoreCase("15")){
                ((ListPreference) findPreference("erase_data")).setSummary(getString(R.string.after_15_tries));
            }
        }catch(Exception e){

        }



    }

    /**
     * Builds the whole settings list in one screen for devices below extra-large size. Each
     * section adds a category heading and then appends its XML. A preference can only be found and
     * wired after its XML has been added, so the order of sections and listener setup matters.
     */
    private void buildPreferenceScreen() {
        if (!isSmallScreen(this)) {
            return;
        }

        // The container XML gives the empty root screen that the category headings and sections
        // are appended to.
        addPreferencesFromResource(R.xml.pref_container);

        // A plain category used as a visual section title above the preferences appended after it.
        PreferenceCategory fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(R.string.pref_header_account);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_general);

        ViewOptions viewOptions = LoginHandler.getCurrentSession(getApplication());
        // Opened once at build time and captured by the pending-change, free-up-storage and
        // detailed-logging listeners. Other listeners reopen the file per event with the session
        // current at that time.
        final SharedPreferences prefs = getSharedPreferences("edge_preferences" + viewOptions.getLabel() + viewOptions.getCategory(), MODE_PRIVATE);

        // Summaries come straight from fields of the current session.
        findPreference("user_name").setSummary(viewOptions.getColor());
        findPreference("server_url").setSummary(viewOptions.getCategory());

        // Edge Drive usage is shown only when it is supported and reachable
        PreferenceScreen settings = getPreferenceScreen();
        // All three conditions must hold to show drive usage: the feature flag, a reachable server
        // for this session, and the service-pack check.
        if (AppConstants.EDGE_DRIVE_ENABLED &&
                AppPrefs.isServerReachable(this, viewOptions) &&
                AppPrefs.isServicePackSevenOrLaterCheck(this)) {
            // Both values default to 0 when never stored, so an unknown quota shows as zero used.
            long quotaAllocated = prefs.getLong("total_quota_allocated", 0);
            long quotaConsumed = prefs.getLong("edge_drive_space_consumed", 0);

            StringBuilder edgeDriveInfo = new StringBuilder();
            edgeDriveInfo.append(String.format(getString(R.string.edge_drive_quota_used),
                    DisplayFormatter.getInstance().formatSize((double) quotaConsumed)));
            // The total is appended only for a positive quota; with 0 allocated only the used
            // amount is shown.
            if (quotaAllocated > 0) {
                edgeDriveInfo.append(" ");
                edgeDriveInfo.append(String.format(getString(R.string.edge_drive_total_quota),
                        DisplayFormatter.getInstance().formatSize((double) quotaAllocated)));
            }

            findPreference("edge_drive_usage_info").setSummary(edgeDriveInfo.toString());
        } else {
            // Removed from the root screen rather than hidden, so later findPreference calls for
            // it return nothing.
            settings.removePreference(findPreference("edge_drive_usage_info"));
        }


        findPreference("logout").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Logging out is delegated entirely to LoginHandler; this listener only reports
                // the click as handled.
                LoginHandler.logout(CVSettingsActivity.this, true);
                return true;
            }
        });



        fakeHeader = new PreferenceCategory(this);
        // One database instance is created here and shared by every pending auto-upload change
        // built by the listener below.
        final ClientDatabase db = new ClientDatabase(this);
        fakeHeader.setTitle(R.string.pref_header_autoupload);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_autoupload);

        ((ListPreference) findPreference("upload_settings")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Captured before the permission check so either the direct path or the permission
                // callback can apply the same change.
                pendingChange = new PendingPreferenceChange(preference, prefs, newValue, db);
                // Auto-upload needs storage read access. Without it the platform dialog is shown
                // and the change is deferred to onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(CVSettingsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    ActivityCompat.requestPermissions(CVSettingsActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
                } else {
                    // Permission has already been granted
                    applyAutoUploadChange(pendingChange);
                }

                // Returning true lets the list accept the new value at once, even while the
                // permission request is still open.
                return true;
            }
        });

        findPreference("upload_folder").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Picking a folder is done by the landing page list in chooser mode; the stored
                // folder and client name are read back in onResume.
                Intent i = new Intent(CVSettingsActivity.this, LandingPageListActivity.class);
                i.putExtra("choose_auto_upload_folder", true);
                PasscodeLockActivity.logoutPending = true;
                startActivity(i);
                return true;
            }
        });

        ((ListPreference) findPreference("upload_type_settings")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Session and file are looked up per change so the value lands in the current
                // session's file.
                ViewOptions viewOptions = LoginHandler.getCurrentSession(CVSettingsActivity.this);
                SharedPreferences prefs = getSharedPreferences("edge_preferences"+viewOptions.getLabel() + viewOptions.getCategory(), MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Stored per session under the same key that onResume and syncAutoUpload's network
                // check read.
                editor.putString("upload_type_settings",(String) newValue);
                editor.commit();
                ((ListPreference) findPreference("upload_type_settings")).setSummary((String) newValue);
                ((ListPreference) findPreference("upload_type_settings")).setDefaultValue((String) newValue);
                return true;
            }
        });
        ((ListPreference) findPreference("upload_content_settings")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ViewOptions viewOptions = LoginHandler.getCurrentSession(CVSettingsActivity.this);
                SharedPreferences prefs = getSharedPreferences("edge_preferences"+viewOptions.getLabel() + viewOptions.getCategory(), MODE_PRIVATE);
                // The previous value is read before writing, so the two checks below only fire on
                // an actual change.
                String prev = prefs.getString("upload_content_settings", getString(R.string.pref_auto_upload_photos));
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("upload_content_settings",(String) newValue);
                editor.commit();
                preference.setSummary((String) newValue);
                preference.setDefaultValue((String) newValue);
                UploadDatabaseHandler uploadDatabaseHandler;

                // Stored upload records for this session's label and category are updated only
                // when the content type changes.
                uploadDatabaseHandler=new UploadDatabaseHandler(CVSettingsActivity.this);
                // Switching to photos only passes UPLOAD_CANCELLED then READY_TO_UPLOAD for video
                // records.
                if(!prev.equalsIgnoreCase((String) newValue)&&((String)newValue).equals(getString(R.string.pref_auto_upload_photos))){
                    uploadDatabaseHandler.updateUploadProgress(viewOptions.getLabel(), UploadTask.UploadStatus.UPLOAD_CANCELLED,
                            UploadTask.UploadStatus.READY_TO_UPLOAD,UploadTask.MediaType.VIDEO, viewOptions.getCategory());
                }
                // Switching to photos and videos passes the two statuses in the reverse order, and
                // then runs a sync so videos can be fetched.
                if(!prev.equalsIgnoreCase((String) newValue)&&((String)newValue).equals(getString(R.string.pref_auto_upload_photos_videos))){
                    uploadDatabaseHandler.updateUploadProgress(viewOptions.getLabel(), UploadTask.UploadStatus.READY_TO_UPLOAD,
                            UploadTask.UploadStatus.UPLOAD_CANCELLED,UploadTask.MediaType.VIDEO, viewOptions.getCategory());
                    // isSchedule is false, so only an immediate fetch is attempted and no new
                    // schedule is set.
                    syncAutoUpload(CVSettingsActivity.this, false);
                }
                return true;
            }
        });

        findPreference("free_up_storage").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Read from the file captured at build time; the option only works when uploads go
                // to the drive area.
                boolean isAutoUploadToEdgeDriveSub = prefs.getBoolean("is_auto_upload_to_edge_drive", false);
                if (isAutoUploadToEdgeDriveSub) {
                    // Erase all photos
                    new PhotoDeleteTask(CVSettingsActivity.this, false).execute();
                } else {
                    // Without drive uploads, nothing is deleted and the user is told the feature
                    // needs the drive.
                    Toast.makeText(CVSettingsActivity.this, getString(R.string.feature_requires_edge_drive), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        ((CheckBoxPreference)findPreference("create_month_year_folder")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ViewOptions viewOptions = LoginHandler.getCurrentSession(CVSettingsActivity.this);
                SharedPreferences prefs = getSharedPreferences("edge_preferences"+viewOptions.getLabel() + viewOptions.getCategory(), MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // A CheckBoxPreference reports a Boolean, so the cast is expected to succeed;
                // onResume reads this key back to set the checkbox.
                editor.putBoolean("auto_upload_month_year_folder", (boolean)newValue);
                editor.commit();
                return true;
            }
        });

        fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(R.string.pref_header_security);
        getPreferenceScreen().addPreference(fakeHeader);
        // Security section; its summaries and enabled states are refreshed in onResume from the
        // stored PIN and password.
        addPreferencesFromResource(R.xml.pref_security);

        ((ListPreference) findPreference("enable_app_lock")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Choosing PIN starts one of three passcode flows depending on what is already
                // stored.
                if(((String) newValue).equalsIgnoreCase(getString(R.string.pin))){
                    ViewOptions viewOptions = LoginHandler.getCurrentSession(CVSettingsActivity.this);
                    SharedPreferences prefs = getSharedPreferences("edge_preferences"+viewOptions.getLabel() + viewOptions.getCategory(), MODE_PRIVATE);
                    String passcode = prefs.getString("edge_passcode", null);
                    String password = prefs.getString("edge_password", null);
                    // No PIN yet. With a password stored, the flow switches from password to PIN,
                    // verifying with the password UI (mode 1) and the old password. With nothing
                    // stored, it starts a fresh PIN setup with an empty old value.
                    if(passcode==null){
                        Intent i = new Intent(CVSettingsActivity.this,PasscodeActivity.class);
                        if(password!=null){
                            i.putExtra("PREF_FILE", "edge_preferences" + viewOptions.getLabel() + viewOptions.getCategory());
                            i.putExtra("PREF_MODE", MODE_PRIVATE);
                            i.putExtra("PASSCODE_CHANGE", true);
                            i.putExtra("SWITCH_MODE", true);
                            i.putExtra("UI_MODE", 1);
                            i.putExtra("PASSWORD_OLD", password);
                        }
                        else{
                            i.putExtra("PREF_FILE", "edge_preferences" + viewOptions.getLabel() + viewOptions.getCategory());
                            i.putExtra("PREF_MODE", MODE_PRIVATE);
                            i.putExtra("PASSCODE_SETUP", true);
                            i.putExtra("UI_MODE", 0);
                            i.putExtra("PASSCODE_OLD", "");
                        }
                        startActivityForResult(i, 51966);
                    }else{
                        // A PIN already exists, so choosing PIN again opens the change-PIN flow
                        // with the stored PIN as the old value.
                        Intent i = new Intent(CVSettingsActivity.this,PasscodeActivity.class);
                        i.putExtra("PREF_FILE", "edge_preferences" + viewOptions.getLabel() + viewOptions.getCategory());
                        i.putExtra("PREF_MODE", MODE_PRIVATE);
                        i.putExtra("PASSCODE_CHANGE", true);
                        i.putExtra("PASSCODE_OLD", passcode);
                        i.putExtra("UI_MODE", 0);
                        startActivityForResult(i, 51966);
                    }

                }

                // Mirror of the PIN case: the password is set up, switched to from a PIN, or
                // changed, depending on what is stored.
                if(((String) newValue).equalsIgnoreCase(getString(R.string.password))){
                    ViewOptions viewOptions = LoginHandler.getCurrentSession(CVSettingsActivity.this);
                    SharedPreferences prefs = getSharedPreferences("edge_preferences"+viewOptions.getLabel() + viewOptions.getCategory(), MODE_PRIVATE);
                    String passcode = prefs.getString("edge_passcode", null);
                    String password = prefs.getString("edge_password", null);
                    // With a PIN stored, verification uses the PIN UI (mode 0) and the old PIN
                    // before switching to a password.
                    if(password==null){
                        Intent i = new Intent(CVSettingsActivity.this,PasscodeActivity.class);
                        if(passcode!=null){
                            i.putExtra("PREF_FILE", "edge_preferences"+viewOptions.getLabel() + viewOptions.getCategory());
                            i.putExtra("PREF_MODE", MODE_PRIVATE);
                            i.putExtra("PASSCODE_CHANGE", true);
                            i.putExtra("SWITCH_MODE", true);
                            i.putExtra("UI_MODE", 0);
                            i.putExtra("PASSCODE_OLD", passcode);
                        }
                        else{
                            i.putExtra("PREF_FILE", "edge_preferences"+viewOptions.getLabel() + viewOptions.getCategory());
                            i.putExtra("PREF_MODE", MODE_PRIVATE);
                            i.putExtra("PASSCODE_SETUP", true);
                            i.putExtra("UI_MODE", 1);
                            i.putExtra("PASSWORD_OLD", "");
                        }
                        startActivityForResult(i, 51966);
                    }else{
                        Intent i = new Intent(CVSettingsActivity.this,PasscodeActivity.class);
                        i.putExtra("PREF_FILE", "edge_preferences" + viewOptions.getLabel() + viewOptions.getCategory());
                        i.putExtra("PREF_MODE", MODE_PRIVATE);
                        i.putExtra("PASSCODE_CHANGE", true);
                        i.putExtra("PASSWORD_OLD", password);
                        i.putExtra("UI_MODE", 1);
                        startActivityForResult(i, 51966);
                    }
                }

                // Choosing none opens a verify screen for each stored secret. If both a PIN and a
                // password exist, two passcode activities are started, the PIN one first.
                if(((String) newValue).equalsIgnoreCase(getString(R.string.none))){
                    ViewOptions viewOptions = LoginHandler.getCurrentSession(CVSettingsActivity.this);
                    SharedPreferences prefs = getSharedPreferences("edge_preferences"+viewOptions.getLabel() + viewOptions.getCategory(), MODE_PRIVATE);
                    String passcode = prefs.getString("edge_passcode", null);
                    if(passcode!=null){
                        Intent i = new Intent(CVSettingsActivity.this,PasscodeActivity.class);
                        i.putExtra("PREF_FILE", "edge_preferences" + viewOptions.getLabel() + viewOptions.getCategory());
                        i.putExtra("PREF_MODE", MODE_PRIVATE);
                        i.putExtra("PASSCODE_CHANGE_VERIFY", true);
                        i.putExtra("UI_MODE", 0);
                        i.putExtra("PASSCODE_OLD", passcode);
                        startActivityForResult(i, 51966);
                    }
                    String password = prefs.getString("edge_password", null);
                    if(password!=null){
                        Intent i = new Intent(CVSettingsActivity.this,PasscodeActivity.class);
                        i.putExtra("PREF_FILE", "edge_preferences" + viewOptions.getLabel() + viewOptions.getCategory());
                        i.putExtra("PREF_MODE", MODE_PRIVATE);
                        i.putExtra("PASSCODE_CHANGE_VERIFY", true);
                        i.putExtra("PASSWORD_OLD", password);
                        i.putExtra("UI_MODE", 1);
                        startActivityForResult(i, 51966);
                    }

                }
                ((ListPreference) findPreference("enable_app_lock")).setSummary((String) newValue);
                return true;
            }
        });
        ((ListPreference) findPreference("app_lock_timeout")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Same millisecond-to-text mapping as in onResume; an unlisted value leaves the
                // summary unchanged.
                if(((String)newValue).equalsIgnoreCase("0")){
                    ((ListPreference) findPreference("app_lock_timeout")).setSummary(getString(R.string.immediately));
                }
                if(((String)newValue).equalsIgnoreCase("300000")){
                    ((ListPreference) findPreference("app_lock_timeout")).setSummary(getString(R.string.after_5_minutes_of_inactivity));
                }
                if(((String)newValue).equalsIgnoreCase("600000")){
                    ((ListPreference) findPreference("app_lock_timeout")).setSummary(getString(R.string.after_10_minutes_of_inactivity));
                }
                if(((String)newValue).equalsIgnoreCase("900000")){
                    ((ListPreference) findPreference("app_lock_timeout")).setSummary(getString(R.string.after_15_minutes_of_inactivity));
                }
                return true;
            }
        });
        ((ListPreference) findPreference("erase_data")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Same tries-to-text mapping as in onResume.
                if(((String)newValue).equalsIgnoreCase("0")){
                    ((ListPreference) findPreference("erase_data")).setSummary(getString(R.string.never));
                }
                if(((String)newValue).equalsIgnoreCase("5")){
                    ((ListPreference) findPreference("erase_data")).setSummary(getString(R.string.after_5_tries));
                }
                if(((String)newValue).equalsIgnoreCase("10")){
                    ((ListPreference) findPreference("erase_data")).setSummary(getString(R.string.after_10_tries));
                }
                if(((String)newValue).equalsIgnoreCase("15")){
                    ((ListPreference) findPreference("erase_data")).setSummary(getString(R.string.after_15_tries));
                }

                return true;
            }
        });

        fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(R.string.pref_header_cache);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_cache);

        // Both sizes are measured once when the screen is built; the summary reads cache size,
        // cache label, downloads size, downloads label.
        final double size = CVUtilMethods.getTotalCacheSize(getApplicationContext());
        final double downloadSize = CVUtilMethods.getDownloadsSize(getApplicationContext());
        findPreference("clear_cache").setSummary(DisplayFormatter.getInstance().formatSize(size) + getString(R.string._cache_) +
                DisplayFormatter.getInstance().formatSize(downloadSize) + getString(R.string._downloads_));
        findPreference("clear_cache").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // One listener serves both dialog buttons and branches on which button was
                // pressed.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked, delete files
                                CVUtilMethods.clearCache(getApplicationContext(), false);
                                Toast.makeText(getApplication(),R.string.cache_cleared,Toast.LENGTH_SHORT).show();
                                // After clearing, only the cache size is measured again. The
                                // downloads figure reuses the value captured at build time.
                                double size = CVUtilMethods.getTotalCacheSize(getApplication());
                                java.lang.String size2 = DisplayFormatter.getInstance().formatSize(size) + getString(R.string._cache_) +
                                        DisplayFormatter.getInstance().formatSize(downloadSize) + getString(R.string._downloads_);


                                findPreference("clear_cache").setSummary(size2);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked, do nothing
                                break;
                        }
                    }
                };

                // The confirmation uses a custom view whose two text fields hold the warning and
                // the question.
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View confirmDialog = inflater.inflate(R.layout.file_delete_confirm_dialog, null);
                TextView question = (TextView) confirmDialog.findViewById(R.id.question);
                question.setText(R.string.application_cache_warning);
                TextView deleteFileName = (TextView) confirmDialog.findViewById(R.id.deleteFileName);
                deleteFileName.setText(R.string.are_you_sure_you_want_to_continue_);

                AlertDialog.Builder builder = new AlertDialog.Builder(CVSettingsActivity.this);
                builder.setTitle(R.string.warning_);
                builder.setView(confirmDialog);
                // Only the positive button clears anything; the negative button falls through with
                // no action.
                builder.setPositiveButton(R.string.yes,dialogClickListener)
                        .setNegativeButton(R.string.no, dialogClickListener).show();
                return true;
            }
        });

        fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(R.string.pref_header_logs);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_logs);
        SwitchPreference detailedLogging = (SwitchPreference) findPreference("enable_detailed_logging");
        // Read from the per-session file rather than the default preferences, so the switch
        // reflects this session's setting.
        boolean enabled = prefs.getBoolean("enable_detailed_logging", false);
        detailedLogging.setChecked(enabled);
        detailedLogging.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isSet = (boolean) newValue;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("enable_detailed_logging", isSet);
                // Committed before applyLoggingSettings runs, so the application reads the new
                // value when it reapplies logging.
                editor.commit();

                //make the logging settings change and take effect
                ((TelnerexEdgeApplication) getApplication()).applyLoggingSettings();

                return true;
            }
        });

        findPreference("send_log_files").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Gets a zip of the log files; the true argument is passed as given.
                String logZipFilePath = ShareUtils.getLogFilePath(CVSettingsActivity.this, true);
                // The zip path is handed to an email intent so the user can send the logs.
                Intent logFileSendIntent = ShareUtils.createLogEmailIntent(CVSettingsActivity.this, logZipFilePath);
                startActivity(logFileSendIntent);
                return true;
            }
        });



        fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(R.string.pref_header_about);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_misc);

        // Stays null if the package lookup fails, which selects the "not available" summary below.
        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }
        if(pinfo != null) {
            // Summary reads version name, a "last updated" label and the formatted install update
            // time.
            findPreference("version").setSummary(pinfo.versionName + getString(R.string._last_updated_) +
                    DisplayFormatter.getInstance().formatDateTime(pinfo.lastUpdateTime));
        }
        else {
            findPreference("version").setSummary(R.string.not_available_);
        }

        findPreference("help").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(Intent.ACTION_VIEW);

                // The help page depends on the CommServe version. Only 10 and 11 set data on the
                // intent, and other versions start no activity.
                if(TipUtils.getCsVersion(CVSettingsActivity.this) == 10) {
                    i.setData(Uri.parse("http://documentation.vendor.example/docs/v10/article?p=features/mobile_app/mobile_jump.htm"));
                }
                else if (TipUtils.getCsVersion(CVSettingsActivity.this) == 11) {
                    i.setData(Uri.parse("http://documentation.vendor.example/docs/v11/article?p=features/mobile_app/mobile_jump.htm"));
                }

                // An intent without data is never started, so the click is still reported as
                // handled but nothing opens.
                if (i.getData() != null) {
                    startActivity(i);
                }
                return true;
            }
        });

        findPreference("legal").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The legal document is expected as legal.pdf directly in the app's private files
                // directory.
                File pdf = new File(getFilesDir()+"/legal" + ".pdf");
                ShareUtils.openFileDefault(CVSettingsActivity.this, pdf.getAbsolutePath(), "legal" + ".pdf");
                return true;
            }
        });
        findPreference("feedback").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The dialog reports back through submitFeedback, which this activity implements
                // as the FeedbackListener.
                FeedbackDialog dialog = new FeedbackDialog();
                dialog.show(getFragmentManager(), getString(R.string.feedback));
                return true;
            }
        });


    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Allows only these six settings fragments to be loaded by name. Any other name, including
        // null, is rejected.
        if (GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || CachePreferenceFragment.class.getName().equals(fragmentName)
                || MiscPreferenceFragment.class.getName().equals(fragmentName)
                || SecurityPreferenceFragment.class.getName().equals(fragmentName)
                || LogFilesPreferenceFragment.class.getName().equals(fragmentName)
                || AutoUploadPreferenceFragment.class.getName().equals(fragmentName) ) {
            return true;
        }
        else {
            return false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onIsMultiPane() {
        // isSmallScreen is the negation of isLargeScreen, so this is true exactly on extra-large
        // screens.
        return isLargeScreen(this) && !isSmallScreen(this);
    }




    /** {@inheritDoc} */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {
        // Headers are loaded only where the multi-pane layout is used; smaller screens get the
        // list from buildPreferenceScreen instead.
        if (!isSmallScreen(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
            // Selects the auto-upload header again here because the headers exist only after
            // loading; onCreate makes the same switch.
            if(fromNotification) {
                switchToHeader(AutoUploadPreferenceFragment.class.getName(), null);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;

        switch (menuItem.getItemId()) {
            // The home button closes the screen; other items go to the parent class.
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(menuItem);
                break;
        }

        return result;
    }

    @Override
    public void submitFeedback(int position, String subject, String feedback) {
        boolean submit = true;
        // Subject is checked first, so with both problems only the subject hint is shown.
        if (subject != null && subject.equalsIgnoreCase(getString(R.string.please_select_an_option))) {
            FeedbackDialog dialog = new FeedbackDialog(position, feedback);
            dialog.show(getFragmentManager(), getString(R.string.feedback));
            Toast.makeText(CVSettingsActivity.this, R.string.please_choose_an_appropriate_subject,Toast.LENGTH_SHORT).show();
            submit = false;
        }
        else if (feedback != null && feedback.trim().length() == 0) {
            FeedbackDialog dialog = new FeedbackDialog(position, feedback);
            dialog.show(getFragmentManager(), getString(R.string.feedback));
            Toast.makeText(CVSettingsActivity.this, R.string.please_enter_your_feedback,Toast.LENGTH_SHORT).show();
            submit = false;
        }

        // Only input that passed both checks reaches the background task.
        if (submit) {
            // Submit the feedback.
            new FeedbackTask(getApplicationContext(), subject, feedback).execute();
        }
    }

    /**
     * Starts an immediate media fetch for the current session and optionally schedules future
     * runs. The fetch needs three things: a stored client name, the on/off value equal to on
     * ignoring case, and an available network that matches the stored condition. Scheduling
     * happens whenever isSchedule is true, even when auto-upload is off or no client is stored.
     */
    public static void syncAutoUpload(Context context, boolean isSchedule) {
        ViewOptions viewOptions = LoginHandler.getCurrentSession(context);
        // Same per-session file name as the rest of this class, built from the session passed in
        // rather than from an activity.
        SharedPreferences prefs = context.getSharedPreferences("edge_preferences" + viewOptions.getLabel() + viewOptions.getCategory(), Context.MODE_PRIVATE);
        String onOff = prefs.getString("auto_upload_on_off", context.getString(R.string.pref_auto_upload_off));
        String clientName = prefs.getString("auto_upload_Client_name", null);
        if (clientName != null && onOff.equalsIgnoreCase(context.getString(R.string.pref_auto_upload_on))) {
            AutoUploadManager autoUploadManager = AutoUploadManager.getInstance();
            // The network check reads the stored preferences, so the Wi-Fi-only condition set in
            // this screen limits when a fetch starts.
            if (autoUploadManager.isDesiredNetworkAvailable(context, prefs)) {
                new FetchLatestMediaTask(context).execute();
            }
        }
        if (isSchedule) {
            ShareUtils.scheduleAutoUpload(context);
        }
    }

    /**
     * Holds the preference, preference file, new value and client database for one auto-upload
     * change. It bridges the listener and the later permission callback. It is an inner class, so
     * each instance keeps a reference to the activity.
     */
    public class PendingPreferenceChange {
        public Preference preference;
        public SharedPreferences prefs;
        public Object newValue;
        public ClientDatabase clientDatabase;
        public PendingPreferenceChange(Preference preferenct, SharedPreferences prefs, Object newValue, ClientDatabase clientDatabase) {
            this.preference = preferenct;
            this.prefs = prefs;
            this.newValue = newValue;
            this.clientDatabase = clientDatabase;
        }
    }

    /**
     * Masks the size bits of the screen layout and compares them to the extra-large size constant,
     * so only extra-large screens count as large.
     */
    private static boolean isLargeScreen(Context context) {
        return ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    private static boolean isSmallScreen(Context context) {
        return !isLargeScreen(context);
    }




    /**
     * Shared listener that shows a preference's value as its summary. For a list it shows the
     * entry label at the value's index, or clears the summary when the value is not among the
     * entries. For other preferences it shows the value's text.
     */
    private static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // toString on the value means a null value would fail here before either branch runs.
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };


}
