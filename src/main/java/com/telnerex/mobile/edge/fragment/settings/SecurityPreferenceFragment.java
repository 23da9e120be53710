/*
 * Shows the security settings screen and keeps three list preferences in step with the stored
 * credentials: lock type, lock timeout and erase-after-tries. onCreate inflates the preferences
 * from XML and attaches change listeners. Picking a lock type opens PasscodeActivity with the
 * per-session preferences file name and the current passcode or password, so that activity can set
 * up, change, switch or verify the credential. onResume runs on each return; it rereads the
 * per-session file and resets the lock choice, which entries are enabled, and all summaries, based
 * on which credential key is present. The per-session file name is rebuilt in every handler by
 * joining a fixed prefix with the session's label and category.
 */
package com.telnerex.mobile.edge.fragment.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.telnerex.mobile.base.activity.PasscodeActivity;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.edge.R;

/**
 * Every preference key used here must match one declared in R.xml.pref_security, because
 * findPreference returns null for an unknown key. Each cast assumes the lock, timeout and erase
 * entries are ListPreferences.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SecurityPreferenceFragment extends PreferenceFragment {

    /**
     * Request code for every PasscodeActivity launch in this fragment, whether the launch sets up,
     * changes, switches or verifies a credential.
     */
    private static final int PASSCODE_REQUEST = 51966;

    @Override
    public void onResume()
    {
        // Runs on first display and again after PasscodeActivity returns, so the screen is rebuilt
        // from whatever the per-session file now holds.
        super.onResume();
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        // Seeds the lock list from the default shared preferences, falling back to the none
        // string. Every branch of the per-session check below sets the value and summary again, so
        // this read is only a starting point.
        String lock=sharedPref.getString("enable_app_lock", getActivity().getString(R.string.none));
        ((ListPreference) findPreference("enable_app_lock")).setValue(lock);
        ((ListPreference) findPreference("enable_app_lock")).setSummary(lock);
        // The session supplies the label and category. With label "A" and category "B", the file
        // opened is edge_preferencesAB, the same name sent as PREF_FILE to PasscodeActivity.
        ViewOptions currentViewOptions = LoginHandler.getCurrentSession(getActivity());
        SharedPreferences sharedPref1 = getActivity().getSharedPreferences(
                "edge_preferences" + currentViewOptions.getLabel()
                        + currentViewOptions.getCategory(), Context.MODE_PRIVATE);

        // Which of these two keys is non-null decides the lock type shown. Null is the default, so
        // an absent key counts as no credential.
        String passcode = sharedPref1.getString("edge_passcode", null);
        String password = sharedPref1.getString("edge_password", null);
        // With no credential stored, the timeout, erase and change entries are disabled. The list
        // is forced back to none even if the default preferences still hold pin or password.
        if(passcode==null&&password==null)
        {
            //none
            findPreference("app_lock_timeout").setEnabled(false);
            findPreference("erase_data").setEnabled(false);
            findPreference("change_security_value").setEnabled(false);
            ((ListPreference) findPreference("enable_app_lock")).setValue(getActivity().getString(R.string.none));
            ((ListPreference) findPreference("enable_app_lock")).setSummary(getActivity().getString(R.string.none));
        }
        else
        {
            //passcode or password
            findPreference("app_lock_timeout").setEnabled(true);
            findPreference("erase_data").setEnabled(true);
            // The passcode and password branches are not exclusive. If both keys exist, the
            // password branch runs second, and its value, summary, title and click listener
            // replace the passcode ones.
            if(passcode!=null)
            {
                //passcode
                ((ListPreference) findPreference("enable_app_lock")).setValue(getActivity().getString(R.string.pin));
                ((ListPreference) findPreference("enable_app_lock")).setSummary(getActivity().getString(R.string.pin));
                findPreference("change_security_value").setEnabled(true);
                findPreference("change_security_value").setTitle(R.string.change_pin);
                // A new listener is set on each resume and replaces the previous one, so the click
                // handler follows the credential type found on the latest resume.
                findPreference("change_security_value").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Rereads the passcode at click time instead of using the value seen at
                        // resume, so a passcode removed since then launches nothing.
                        ViewOptions currentViewOptions = LoginHandler.getCurrentSession(getActivity());
                        SharedPreferences sharedPref2 = getActivity().getSharedPreferences(
                                "edge_preferences"+currentViewOptions.getLabel() + currentViewOptions.getCategory(),
                                Context.MODE_PRIVATE);
                        String passcode = sharedPref2.getString("edge_passcode", null);
                        if(passcode!=null)
                        {
                            Intent intent = new Intent(getActivity(),PasscodeActivity.class);
                            intent.putExtra("PREF_FILE","edge_preferences" + currentViewOptions.getLabel() + currentViewOptions.getCategory());
                            intent.putExtra("PREF_MODE",Context.MODE_PRIVATE);
                            // PASSCODE_CHANGE with PASSCODE_OLD requests a change of the stored
                            // passcode. This is the one launch in the class that sends no UI_MODE.
                            intent.putExtra("PASSCODE_CHANGE",true);
                            intent.putExtra("PASSCODE_OLD",passcode);
                            startActivityForResult(intent, PASSCODE_REQUEST);
                        }
                        // Returns true to mark the click handled whether or not an activity was
                        // started.
                        return true;
                    }
                });
            }
            // UI_MODE 1 is sent alongside PASSWORD_OLD, and 0 alongside PASSCODE_OLD, in every
            // launch that sets both extras.
            if(password!=null)
            {
                //password
                ((ListPreference) findPreference("enable_app_lock")).setValue(getActivity().getString(R.string.password));
                ((ListPreference) findPreference("enable_app_lock")).setSummary(getActivity().getString(R.string.password));
                findPreference("change_security_value").setEnabled(true);
                findPreference("change_security_value").setTitle(R.string.change_password);
                findPreference("change_security_value").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        ViewOptions currentViewOptions = LoginHandler.getCurrentSession(getActivity());
                        SharedPreferences sharedPref2 = getActivity().getSharedPreferences(
                                "edge_preferences"+currentViewOptions.getLabel() + currentViewOptions.getCategory(),
                                Context.MODE_PRIVATE);
                        // Like the passcode path, reads the password fresh from the per-session
                        // file when clicked, and does nothing if it is gone.
                        String password = sharedPref2.getString("edge_password", null);
                        if(password!=null)
                        {
                            Intent intent = new Intent(getActivity(),PasscodeActivity.class);
                            intent.putExtra("PREF_FILE","edge_preferences"+currentViewOptions.getLabel() + currentViewOptions.getCategory());
                            intent.putExtra("PREF_MODE",Context.MODE_PRIVATE);
                            intent.putExtra("PASSCODE_CHANGE",true);
                            intent.putExtra("PASSWORD_OLD",password);
                            intent.putExtra("UI_MODE",1);
                            startActivityForResult(intent, PASSCODE_REQUEST);
                        }
                        return true;
                    }
                });
            }

        }
        // Timeout and erase values come from the default preferences, not the per-session file,
        // and both default to "0". Only the four listed strings get a summary; any other value
        // keeps the summary from the XML or from an earlier resume.
        String timeout=sharedPref.getString("app_lock_timeout", "0");
        if(timeout.equalsIgnoreCase("0"))
        {
            ((ListPreference) findPreference("app_lock_timeout")).setSummary(getActivity().getString(R.string.immediately));
        }
        // 300000, 600000 and 900000 map to the five, ten and fifteen minute summaries. The timeout
        // change listener in onCreate repeats this table, so the two must be edited together.
        if(timeout.equalsIgnoreCase("300000"))
        {
            ((ListPreference) findPreference("app_lock_timeout")).setSummary(getActivity().getString(R.string.after_5_minutes_of_inactivity));
        }
        if(timeout.equalsIgnoreCase("600000"))
        {
            ((ListPreference) findPreference("app_lock_timeout")).setSummary(getActivity().getString(R.string.after_10_minutes_of_inactivity));
        }
        if(timeout.equalsIgnoreCase("900000"))
        {
            ((ListPreference) findPreference("app_lock_timeout")).setSummary(getActivity().getString(R.string.after_15_minutes_of_inactivity));
        }
        // Erase tries follow the same pattern: "0" shows never, and "5", "10" and "15" show the
        // matching try count. The erase change listener in onCreate holds the same table.
        String eraseTries=sharedPref.getString("erase_data", "0");
        if(eraseTries.equalsIgnoreCase("0"))
        {
            ((ListPreference) findPreference("erase_data")).setSummary(getActivity().getString(R.string.never));
        }
        if(eraseTries.equalsIgnoreCase("5"))
        {
            ((ListPreference) findPreference("erase_data")).setSummary(getActivity().getString(R.string.after_5_tries));
        }
        if(eraseTries.equalsIgnoreCase("10"))
        {
            ((ListPreference) findPreference("erase_data")).setSummary(getActivity().getString(R.string.after_10_tries));
        }
        if(eraseTries.equalsIgnoreCase("15"))
        {
            ((ListPreference) findPreference("erase_data")).setSummary(getActivity().getString(R.string.after_15_tries));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Listeners are attached once here. onResume only reattaches the click listener on the
        // change-credential entry.
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_security);
        ((ListPreference) findPreference("enable_app_lock")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            // Receives the list's new value before it is saved. The value is compared, ignoring
            // case, with the pin, password and none strings, which must equal the list's entry
            // values for any branch to run.
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Choosing pin with no passcode stored either switches from an existing password
                // or sets up a fresh passcode. With a passcode already stored, choosing pin again
                // opens a change of that passcode.
                if(((String)o).equalsIgnoreCase(getString(R.string.pin)))
                {
                    ViewOptions currentViewOptions = LoginHandler.getCurrentSession(getActivity());
                    SharedPreferences sharedPref1 = getActivity().getSharedPreferences(
                            "edge_preferences"+currentViewOptions.getLabel() + currentViewOptions.getCategory(),
                            Context.MODE_PRIVATE);
                    String passcode = sharedPref1.getString("edge_passcode", null);
                    String password = sharedPref1.getString("edge_password", null);
                    if(passcode==null)
                    {
                        Intent intent = new Intent(getActivity(),PasscodeActivity.class);
                        // SWITCH_MODE together with PASSCODE_CHANGE, PASSWORD_OLD and UI_MODE 1
                        // marks a move from password to passcode, carrying the current password.
                        if(password!=null)
                        {
                            intent.putExtra("PREF_FILE","edge_preferences" + currentViewOptions.getLabel() + currentViewOptions.getCategory());
                            intent.putExtra("PREF_MODE",Context.MODE_PRIVATE);
                            intent.putExtra("PASSCODE_CHANGE",true);
                            intent.putExtra("SWITCH_MODE",true);
                            intent.putExtra("UI_MODE",1);
                            intent.putExtra("PASSWORD_OLD",password);
                        }
                        else
                        {
                            intent.putExtra("PREF_FILE","edge_preferences" + currentViewOptions.getLabel() + currentViewOptions.getCategory());
                            intent.putExtra("PREF_MODE",Context.MODE_PRIVATE);
                            // Fresh setup sends PASSCODE_SETUP with an empty PASSCODE_OLD rather
                            // than leaving the extra out.
                            intent.putExtra("PASSCODE_SETUP",true);
                            intent.putExtra("UI_MODE",0);
                            intent.putExtra("PASSCODE_OLD","");
                        }
                        startActivityForResult(intent, PASSCODE_REQUEST);

                    }
                    else
                    {
                        Intent intent = new Intent(getActivity(),PasscodeActivity.class);
                        intent.putExtra("PREF_FILE","edge_preferences" + currentViewOptions.getLabel() + currentViewOptions.getCategory());
                        intent.putExtra("PREF_MODE",Context.MODE_PRIVATE);
                        intent.putExtra("PASSCODE_CHANGE",true);
                        intent.putExtra("PASSCODE_OLD",passcode);
                        intent.putExtra("UI_MODE",0);
                        startActivityForResult(intent, PASSCODE_REQUEST);
                    }
                }
                // Choosing password mirrors the pin branch with the roles swapped: switch from a
                // stored passcode, fresh setup, or change of the stored password.
                if(((String)o).equalsIgnoreCase(getString(R.string.password)))
                {
                    ViewOptions currentViewOptions = LoginHandler.getCurrentSession(getActivity());
                    SharedPreferences sharedPref1 = getActivity().getSharedPreferences(
                            "edge_preferences" + currentViewOptions.getLabel() + currentViewOptions.getCategory(),
                            Context.MODE_PRIVATE);
                    String passcode = sharedPref1.getString("edge_passcode",null);
                    String password=sharedPref1.getString("edge_password",null);
                    if(password==null)
                    {
                        Intent intent = new Intent(getActivity(),PasscodeActivity.class);
                        // Here the switch carries the old passcode with UI_MODE 0, the reverse of
                        // the pin branch's switch from password.
                        if(passcode!=null)
                        {
                            intent.putExtra("PREF_FILE","edge_preferences" + currentViewOptions.getLabel() + currentViewOptions.getCategory());
                            intent.putExtra("PREF_MODE",Context.MODE_PRIVATE);
                            intent.putExtra("PASSCODE_CHANGE",true);
                            intent.putExtra("SWITCH_MODE",true);
                            intent.putExtra("UI_MODE",0);
                            intent.putExtra("PASSCODE_OLD",passcode);
                        }
                        else
                        {
                            intent.putExtra("PREF_FILE","edge_preferences" + currentViewOptions.getLabel() + currentViewOptions.getCategory());
                            intent.putExtra("PREF_MODE",Context.MODE_PRIVATE);
                            // Password setup sends PASSCODE_SETUP as the pin setup does, with
                            // UI_MODE 1 and an empty PASSWORD_OLD.
                            intent.putExtra("PASSCODE_SETUP",true);
                            intent.putExtra("UI_MODE",1);
                            intent.putExtra("PASSWORD_OLD","");
                        }
                        startActivityForResult(intent, PASSCODE_REQUEST);

                    }
                    else
                    {
                        Intent intent = new Intent(getActivity(),PasscodeActivity.class);
                        intent.putExtra("PREF_FILE","edge_preferences" + currentViewOptions.getLabel() + currentViewOptions.getCategory());
                        intent.putExtra("PREF_MODE",Context.MODE_PRIVATE);
                        intent.putExtra("PASSCODE_CHANGE",true);
                        intent.putExtra("PASSWORD_OLD",password);
                        intent.putExtra("UI_MODE",1);
                        startActivityForResult(intent, PASSCODE_REQUEST);
                    }
                }
                // Choosing none starts a PASSCODE_CHANGE_VERIFY launch for each stored key,
                // passcode first, then password. With neither key stored, nothing is launched and
                // only the summary changes.
                if(((String)o).equalsIgnoreCase(getString(R.string.none)))
                {
                    ViewOptions currentViewOptions = LoginHandler.getCurrentSession(getActivity());
                    SharedPreferences sharedPref1 = getActivity().getSharedPreferences(
                            "edge_preferences" + currentViewOptions.getLabel() + currentViewOptions.getCategory(),
                            Context.MODE_PRIVATE);
                    String passcode = sharedPref1.getString("edge_passcode", null);
                    if (passcode != null) {
                        Intent intent = new Intent(getActivity(),PasscodeActivity.class);
                        intent.putExtra("PREF_FILE","edge_preferences" + currentViewOptions.getLabel() + currentViewOptions.getCategory());
                        intent.putExtra("PREF_MODE",Context.MODE_PRIVATE);
                        intent.putExtra("PASSCODE_CHANGE_VERIFY",true);
                        intent.putExtra("PASSCODE_OLD",passcode);
                        intent.putExtra("UI_MODE",0);
                        startActivityForResult(intent, PASSCODE_REQUEST);

                    }
                    String password= sharedPref1.getString("edge_password", null);
                    if(password!=null)
                    {
                        Intent intent = new Intent(getActivity(),PasscodeActivity.class);
                        intent.putExtra("PREF_FILE","edge_preferences" + currentViewOptions.getLabel() + currentViewOptions.getCategory());
                        intent.putExtra("PREF_MODE",Context.MODE_PRIVATE);
                        intent.putExtra("PASSCODE_CHANGE_VERIFY",true);
                        intent.putExtra("PASSWORD_OLD",password);
                        intent.putExtra("UI_MODE",1);
                        startActivityForResult(intent, PASSCODE_REQUEST);
                    }
                }
                ((ListPreference) findPreference("enable_app_lock")).setSummary((String) o);
                // Returning true lets the list save the chosen label and keeps the summary just
                // set. The credential itself changes only inside PasscodeActivity, and onResume
                // afterwards resets both value and summary from the per-session keys.
                return true;
            }
        });
        ((ListPreference) findPreference("app_lock_timeout")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            // Sets the summary for the new timeout from the same four-entry table as onResume.
            // Returning true saves any value, including one outside the table, which keeps its old
            // summary.
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                if(((String)o).equalsIgnoreCase("0"))
                {
                    ((ListPreference) findPreference("app_lock_timeout")).setSummary(getActivity().getString(R.string.immediately));
                }
                if(((String)o).equalsIgnoreCase("300000"))
                {
                    ((ListPreference) findPreference("app_lock_timeout")).setSummary(getActivity().getString(R.string.after_5_minutes_of_inactivity));
                }
                if(((String)o).equalsIgnoreCase("600000"))
                {
                    ((ListPreference) findPreference("app_lock_timeout")).setSummary(getActivity().getString(R.string.after_10_minutes_of_inactivity));
                }
                if(((String)o).equalsIgnoreCase("900000"))
                {
                    ((ListPreference) findPreference("app_lock_timeout")).setSummary(getActivity().getString(R.string.after_15_minutes_of_inactivity));
                }
                return true;
            }
        });
        ((ListPreference) findPreference("erase_data")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            // Same pattern for erase tries: the four known strings set never or a try-count
            // summary, and true always lets the new value be saved to the default preferences.
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                if(((String)o).equalsIgnoreCase("0"))
                {
                    ((ListPreference) findPreference("erase_data")).setSummary(getActivity().getString(R.string.never));
                }
                if(((String)o).equalsIgnoreCase("5"))
                {
                    ((ListPreference) findPreference("erase_data")).setSummary(getActivity().getString(R.string.after_5_tries));
                }
                if(((String)o).equalsIgnoreCase("10"))
                {
                    ((ListPreference) findPreference("erase_data")).setSummary(getActivity().getString(R.string.after_10_tries));
                }
                if(((String)o).equalsIgnoreCase("15"))
                {
                    ((ListPreference) findPreference("erase_data")).setSummary(getActivity().getString(R.string.after_15_tries));
                }
                return true;
            }
        });
    }
}
