/*
 * Drives the auto-upload settings screen and keeps its widgets in step with a per-session
 * SharedPreferences file whose name joins "edge_preferences" with the session's label and
 * category. onCreate loads the preference XML and attaches listeners. Turning upload on either
 * saves a drive client found in ClientDatabase or opens LandingPageListActivity to pick a folder.
 * Turning it off disables the dependent options, resets the network type and stops
 * AutoUploadService. The other listeners write single keys to the same file, and changing the
 * content type also rewrites queued video tasks through UploadDatabaseHandler; onResume reads
 * every key back and sets values, summaries and enabled states.
 */
package com.telnerex.mobile.edge.fragment.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.telnerex.mobile.base.activity.PasscodeLockActivity;
import com.telnerex.mobile.base.database.ClientDatabase;
import com.telnerex.mobile.base.database.UploadDatabaseHandler;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.UploadTask;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.FlagSet;
import com.telnerex.mobile.edge.CVSettingsActivity;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.LandingPageListActivity;
import com.telnerex.mobile.edge.activity.task.PhotoDeleteTask;
import com.telnerex.mobile.edge.activity.upload.AutoUploadPreferences;
import com.telnerex.mobile.edge.service.AutoUploadService;
import com.telnerex.mobile.edge.util.ShareUtils;

/**
 * This fragment shows auto upload settings.
 */
public class AutoUploadPreferenceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every key looked up below must exist in this XML resource; findPreference returns null
        // for an unknown key, and the casts and calls on the result would then throw.
        addPreferencesFromResource(R.xml.pref_autoupload);

        // The session is captured once here and reaches the on/off and free-storage listeners
        // through the final prefs below; the other listeners look the session up again on each
        // change.
        final ViewOptions session=LoginHandler.getCurrentSession(getActivity());
        // One preferences file per session: the name joins the label and the category, so sessions
        // that differ in either value keep separate upload settings.
        final SharedPreferences prefs = getActivity().getSharedPreferences("edge_preferences" + session.getLabel() + session.getCategory(), Activity.MODE_PRIVATE);
        // Created once and used only by the on/off listener to find the drive client; the
        // folder-summary code further down creates its own ClientDatabase.
        final ClientDatabase clientDatabase = new ClientDatabase(getActivity());

        ((ListPreference) findPreference("upload_settings")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                String oldUploadSetting;
                // Read before anything is written, so both branches compare against the setting as
                // it stood before this change.
                oldUploadSetting = prefs.getString("auto_upload_on_off", getString(R.string.pref_auto_upload_off));
                AutoUploadPreferences autoUploadPrefs = AutoUploadPreferences.getInstance(getActivity());

                if (!oldUploadSetting.equalsIgnoreCase((String)value)
                        && ((String) value).equalsIgnoreCase(getString(R.string.pref_auto_upload_on))) {
                    // Without a saved client name there is no upload target yet: use the drive
                    // client if its flags allow it, otherwise send the user to pick a folder.
                    if (!autoUploadPrefs.hasClientName()) {
                            // Stays false when the database has no drive client for this session's
                            // count and category; otherwise it takes bit 5 of the client's
                            // getRemaining value.
                            boolean canAddToEdgeDrive = false;
                            BackupItem2 driveClient = clientDatabase.getDriveClient(session.getCount(), session.getCategory());
                            if(driveClient != null) {
                                FlagSet flagSet = new FlagSet(driveClient.getRemaining());
                                canAddToEdgeDrive = flagSet.isBit5Set();
                            }
                            if (canAddToEdgeDrive) {
                                // syncAutoUpload runs only when saveSettings reports success; this
                                // branch writes no on/off key in the code shown here.
                                if(autoUploadPrefs.saveSettings(driveClient)) {
                                    // The cast assumes the fragment is hosted by
                                    // CVSettingsActivity; any other host would throw
                                    // ClassCastException.
                                    CVSettingsActivity settingsActivity = (CVSettingsActivity)AutoUploadPreferenceFragment.this.getActivity();
                                    settingsActivity.syncAutoUpload(AutoUploadPreferenceFragment.this.getActivity().getApplicationContext(), true);
                                }
                            } else {
                                // Same intent as the upload_folder click listener below: the extra
                                // asks LandingPageListActivity to act as a folder chooser, and
                                // logoutPending is set before the activity starts.
                                Intent folderSelectIntent = new Intent(getActivity(), LandingPageListActivity.class);
                                folderSelectIntent.putExtra("choose_auto_upload_folder", true);
                                PasscodeLockActivity.logoutPending = true;
                                startActivity(folderSelectIntent);
                            }
                    } else {
                        // A target already exists, so the new value is persisted with a
                        // synchronous commit before the settings activity is asked to sync.
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("auto_upload_on_off", (String) value);
                        edit.commit();
                        ((CVSettingsActivity)AutoUploadPreferenceFragment.this.getActivity()).syncAutoUpload(AutoUploadPreferenceFragment.this.getActivity().getApplicationContext(), true);
                    }
                    // The dependent options become usable as soon as upload is switched on,
                    // whichever path was taken above.
                    findPreference("upload_folder").setEnabled(true);
                    ((ListPreference) (findPreference("upload_type_settings"))).setEnabled(true);
                    ((ListPreference) (findPreference("upload_content_settings"))).setEnabled(true);
                    ((CheckBoxPreference) (findPreference("create_month_year_folder"))).setEnabled(true);
                    findPreference("free_up_storage").setEnabled(true);

                    String oldAutoUploadSetting;
                    // The on/off value is read back from storage instead of being taken from
                    // value. In the folder-picker path, where this method writes nothing, the list
                    // is therefore set back to the stored setting; the summary is still
                    // overwritten with value at the end of the method.
                    oldAutoUploadSetting = prefs.getString("auto_upload_on_off", getString(R.string.pref_auto_upload_off));
                    String uploadSetting = prefs.getString("upload_type_settings", getString(R.string.pref_auto_upload_wifi));
                    String uploadContent = prefs.getString("upload_content_settings", getString(R.string.pref_auto_upload_photos));
                    String uploadFolder = prefs.getString("auto_upload_folder",null);
                    String clientName = prefs.getString("auto_upload_Client_name", null);
                    boolean uploadToEdgeDrive = prefs.getBoolean("is_auto_upload_to_edge_drive", false);

                    // When a folder is stored, the summary reads "clientName;folder"; a null or
                    // empty folder shows the not-selected text instead. onResume repeats the same
                    // logic.
                    if(uploadFolder!=null && uploadFolder.length()>0){
                        if(uploadToEdgeDrive) {
                            //Auto upload to Edge Drive
                            ClientDatabase databaseHandler = new ClientDatabase(getActivity());
                            String category = session.getCategory();
                            BackupItem2 backupItem = databaseHandler.getDriveClient(session.getCount(), category);
                            // The stored folder is hex-escaped and is decoded for display. When a
                            // drive client exists, the client's detail count is also passed to
                            // replacePrefixWithDrive to form the shown path.
                            uploadFolder = backupItem == null ? CVUtilMethods.decodeHexEscapes(uploadFolder)
                                    : CVUtilMethods.replacePrefixWithDrive(String.valueOf(backupItem.getDetail().getCount()),
                                    CVUtilMethods.decodeHexEscapes(uploadFolder));
                        } else {
                            uploadFolder = CVUtilMethods.decodeHexEscapes(uploadFolder);
                        }
                        findPreference("upload_folder").setSummary(clientName+";"+uploadFolder);
                    } else {
                        findPreference("upload_folder").setSummary(getString(R.string.pref_folder_not_selected));
                    }
                    ((ListPreference) findPreference("upload_settings")).setValue(oldAutoUploadSetting);
                    ((ListPreference) findPreference("upload_settings")).setSummary(oldAutoUploadSetting);
                    ((ListPreference) findPreference("upload_type_settings")).setValue(uploadSetting);
                    ((ListPreference) findPreference("upload_type_settings")).setSummary(uploadSetting);
                    ((ListPreference) findPreference("upload_content_settings")).setValue(uploadContent);
                    ((ListPreference) findPreference("upload_content_settings")).setSummary(uploadContent);

                }
                // A separate if, not an else: a value that matches neither the on string nor the
                // off string, or that equals the stored setting, skips both branches.
                if (!oldUploadSetting.equalsIgnoreCase((String) value)
                        && ((String) value).equalsIgnoreCase(getString(R.string.pref_auto_upload_off))) {

                    findPreference("upload_folder").setEnabled(false);
                    ((ListPreference) (findPreference("upload_type_settings"))).setEnabled(false);
                    ((ListPreference) (findPreference("upload_content_settings"))).setEnabled(false);
                    ((CheckBoxPreference) (findPreference("create_month_year_folder"))).setEnabled(false);
                    findPreference("free_up_storage").setEnabled(false);

                    // Turning upload off writes the on/off key and also resets the upload type to
                    // the Wi-Fi default, so a later re-enable starts from Wi-Fi; the type summary
                    // is updated to match.
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("auto_upload_on_off", (String) value);
                    edit.putString("upload_type_settings", getString(R.string.pref_auto_upload_wifi));
                    ((ListPreference) (findPreference("upload_type_settings"))).setSummary(getString(R.string.pref_auto_upload_wifi));
                    ((ListPreference) findPreference("upload_settings")).setDefaultValue(getString(R.string.pref_auto_upload_off));
                    edit.commit();
                    // The service is stopped and the scheduled auto upload cancelled only after
                    // the commit, so the stored setting already reads off at that point.
                    Intent autoService = new Intent(getActivity(),AutoUploadService.class);
                    getActivity().stopService(autoService);
                    ShareUtils.cancelAutoUpload(getActivity().getApplicationContext());

                }
                // Runs on every call, unchanged values included, and replaces any summary set
                // above with the raw selected value.
                preference.setSummary((String)value);
                return true;
            }
        });

        findPreference("upload_folder").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the folder chooser whenever this item is enabled; onResume shows the
                // stored result when the user comes back.
                Intent folderSelectIntent = new Intent(getActivity(), LandingPageListActivity.class);
                folderSelectIntent.putExtra("choose_auto_upload_folder", true);
                PasscodeLockActivity.logoutPending = true;
                startActivity(folderSelectIntent);
                return true;
            }
        });

        ((ListPreference) findPreference("upload_type_settings")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                // The session is looked up again instead of reusing the captured one, so the key
                // goes to the file of whichever session is current when the change happens.
                final ViewOptions session=LoginHandler.getCurrentSession(getActivity());
                SharedPreferences.Editor edit= getActivity().getSharedPreferences("edge_preferences" + session.getLabel() + session.getCategory(), Activity.MODE_PRIVATE).edit();
                edit.putString("upload_type_settings", (String) value);
                edit.commit();
                ((ListPreference) findPreference("upload_type_settings")).setSummary((String) value);
                ((ListPreference) findPreference("upload_type_settings")).setDefaultValue((String) value);
                return true;
            }
        });

        ((ListPreference) findPreference("upload_content_settings")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                final ViewOptions session=LoginHandler.getCurrentSession(getActivity());
                SharedPreferences prefs = getActivity().getSharedPreferences("edge_preferences" + session.getLabel() + session.getCategory(), Activity.MODE_PRIVATE);
                // The previous content setting, read before the write, decides which queue update
                // below applies. Change detection ignores case, but the target comparisons use
                // exact equals.
                String oldUploadContent = prefs.getString("upload_content_settings", getString(R.string.pref_auto_upload_photos));
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("upload_content_settings", (String) value);
                edit.commit();
                preference.setSummary((String) value);
                preference.setDefaultValue((String) value);
                UploadDatabaseHandler handler = new UploadDatabaseHandler(getActivity());
                // Switching to photos only: this session's VIDEO tasks are updated with the same
                // two statuses as in the reset below, passed in reverse order.
                if (! oldUploadContent.equalsIgnoreCase((String)value)
                        && ((String) value).equals(getString(R.string.pref_auto_upload_photos))) {
                    handler.updateUploadProgress(session.getLabel(), UploadTask.UploadStatus.UPLOAD_CANCELLED,
                            UploadTask.UploadStatus.READY_TO_UPLOAD, UploadTask.MediaType.VIDEO,session.getCategory());
                }
                // Switching to photos and videos: after the reset, syncAutoUpload is called with
                // false, unlike the true passed when upload is switched on.
                if (! oldUploadContent.equalsIgnoreCase((String)value)
                        && ((String) value).equals(getString(R.string.pref_auto_upload_photos_videos))) {
                    // reset all the upload cancelled videos so that they can be added to queue on next run.
                    handler.updateUploadProgress(session.getLabel(), UploadTask.UploadStatus.READY_TO_UPLOAD,
                            UploadTask.UploadStatus.UPLOAD_CANCELLED, UploadTask.MediaType.VIDEO, session.getCategory());
                    ((CVSettingsActivity)AutoUploadPreferenceFragment.this.getActivity()).syncAutoUpload(AutoUploadPreferenceFragment.this.getActivity(), false);
                }
                return true;
            }
        });

        ((CheckBoxPreference) findPreference("create_month_year_folder")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                final ViewOptions session=LoginHandler.getCurrentSession(getActivity());
                SharedPreferences.Editor edit= getActivity().getSharedPreferences("edge_preferences" + session.getLabel() + session.getCategory(), Activity.MODE_PRIVATE).edit();
                // value is the new checkbox state as a Boolean and is copied unchanged to
                // auto_upload_month_year_folder, which onResume reads back into the checkbox.
                if((Boolean)value)
                    edit.putBoolean("auto_upload_month_year_folder", true);
                else
                    edit.putBoolean("auto_upload_month_year_folder", false);
                edit.commit();
                return true;
            }
        });

        findPreference("free_up_storage").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
               // Uses the prefs captured in onCreate. Freeing storage runs only when uploads go to
               // the drive; otherwise a short toast explains that requirement.
               if(prefs.getBoolean("is_auto_upload_to_edge_drive", false)) {
                   new PhotoDeleteTask(getActivity(),false).execute();
               } else {
                   Toast.makeText(getActivity(), getString(R.string.feature_requires_edge_drive), Toast.LENGTH_SHORT).show();
               }
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every stored key is read again each time the fragment resumes, for example on return
        // from the folder chooser, so values and summaries follow storage rather than whatever the
        // widgets last held.
        final ViewOptions session=LoginHandler.getCurrentSession(getActivity());
        SharedPreferences prefs = getActivity().getSharedPreferences("edge_preferences" + session.getLabel() + session.getCategory(), Activity.MODE_PRIVATE);
        String uploadSetting = prefs.getString("auto_upload_on_off", getString(R.string.pref_auto_upload_off));
        String uploadType = prefs.getString("upload_type_settings", getString(R.string.pref_auto_upload_wifi));
        String uploadContent = prefs.getString("upload_content_settings", getString(R.string.pref_auto_upload_photos));
        String uploadFolder = prefs.getString("auto_upload_folder",null);
        String clientName = prefs.getString("auto_upload_Client_name", null);
        // These defaults match the ones used in onCreate: off, Wi-Fi, photos, no folder and no
        // month/year folders.
        boolean createMonthYearFolder = prefs.getBoolean("auto_upload_month_year_folder", false);
        boolean uploadToEdgeDrive = prefs.getBoolean("is_auto_upload_to_edge_drive", false);

        if(uploadFolder!=null && uploadFolder.length()>0){
            if(uploadToEdgeDrive) {
                //Auto upload to Edge Drive
                ClientDatabase databaseHandler = new ClientDatabase(getActivity());
                String category = session.getCategory();
                BackupItem2 backupItem = databaseHandler.getDriveClient(session.getCount(), category);
                uploadFolder = backupItem == null ? CVUtilMethods.decodeHexEscapes(uploadFolder)
                        : CVUtilMethods.replacePrefixWithDrive(String.valueOf(backupItem.getDetail().getCount()),
                        CVUtilMethods.decodeHexEscapes(uploadFolder));
            } else {
                uploadFolder = CVUtilMethods.decodeHexEscapes(uploadFolder);
            }
            findPreference("upload_folder").setSummary(clientName+";"+uploadFolder);
        }else{
            findPreference("upload_folder").setSummary(getString(R.string.pref_folder_not_selected));
        }

        ((ListPreference)(findPreference("upload_settings"))).setValue(uploadSetting);
        ((ListPreference)(findPreference("upload_settings"))).setSummary(uploadSetting);
        ((ListPreference)(findPreference("upload_type_settings"))).setValue(uploadType);
        ((ListPreference)(findPreference("upload_type_settings"))).setSummary(uploadType);
        ((ListPreference)(findPreference("upload_content_settings"))).setValue(uploadContent);
        ((ListPreference)(findPreference("upload_content_settings"))).setSummary(uploadContent);
        ((CheckBoxPreference)(findPreference("create_month_year_folder"))).setChecked(createMonthYearFolder);

        Preference freeUpSpacePref =findPreference("free_up_storage");
        // Only the off string, compared ignoring case, disables the dependent options; any other
        // stored value counts as on.
        if(uploadSetting.equalsIgnoreCase(getString(R.string.pref_auto_upload_off))) {
            findPreference("upload_folder").setEnabled(false);
            ((ListPreference)(findPreference("upload_type_settings"))).setEnabled(false);
            ((ListPreference)(findPreference("upload_content_settings"))).setEnabled(false);
            ((CheckBoxPreference)(findPreference("create_month_year_folder"))).setEnabled(false);
            findPreference("free_up_storage").setEnabled(false);
        } else {
            findPreference("upload_folder").setEnabled(true);
            ((ListPreference)(findPreference("upload_type_settings"))).setEnabled(true);
            ((ListPreference)(findPreference("upload_content_settings"))).setEnabled(true);
            ((CheckBoxPreference)(findPreference("create_month_year_folder"))).setEnabled(true);
            freeUpSpacePref.setEnabled(true);
        }
    }
}
