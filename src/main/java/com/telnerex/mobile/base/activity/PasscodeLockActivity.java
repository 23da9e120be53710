/*
 * A base activity that makes the user verify a stored passcode or password when resuming after the
 * app's process has left the foreground. Static flags hold the lock state for every instance and
 * for PasscodeLockPreferenceActivity. Pause, stop and destroy set passcodeRequired when no process
 * named after the package is foreground. onResume reads the flag, clears it and launches
 * PasscodeActivity for result once the timeout has passed. A failed verification result makes
 * onActivityResult send the close-all broadcast. Both receivers registered in onCreate finish the
 * activity on logout or close-all and are unregistered in onDestroy.
 */
package com.telnerex.mobile.base.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.AppConstants;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class PasscodeLockActivity extends SlidingFragmentActivity {

	private ViewOptions accountInfo;
	/**
	 * Static and shared with PasscodeLockPreferenceActivity; it starts true so the first resume in
	 * the process runs the check.
	 */
	public static boolean passcodeRequired = true;
	/**
	 * When set, the next onResume checks even if passcodeRequired is false and ignores the
	 * timeout, then clears this flag.
	 */
	public static boolean forcePasscodeCheck = false;
	private BroadcastReceiver closeAllReceiver;
	private BroadcastReceiver finishReceiver;

	/**
	 * Set to true when the logout broadcast finishes this activity.
	 */
	public static boolean closedByBroadcast = true;
	public static boolean logoutPending = false;
	public static List<String> entries = new ArrayList<>();

	public PasscodeLockActivity() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter exitFilter = new IntentFilter();
		exitFilter.addAction(AppConstants.ACTION_LOGOUT);
		// registering our receiver
		closeAllReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				closedByBroadcast = true;
				finish();
			}
		};
		registerReceiver(closeAllReceiver, exitFilter);

		IntentFilter exitFilter2 = new IntentFilter();
		exitFilter2.addAction("com.telnerex.mobile.edge.ACTION_CLOSE_ALL");

		// registering our receiver
		finishReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				finish();

			}
		};
		registerReceiver(finishReceiver, exitFilter2);

		accountInfo = LoginHandler.getCurrentSession(getApplicationContext());

		LinearLayout emptyLayout = new LinearLayout(getApplicationContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
		// The sliding menu's behind view is an empty layout, and sliding is turned off below until
		// something enables it.
		this.setBehindContentView(emptyLayout, params);

		getSlidingMenu().setSlidingEnabled(false);

	}

	@Override
	protected void onStart() {

		super.onStart();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// 51966 is both the request code for PasscodeActivity and the success result code.
		// Example: it returns with no data and code 0, so every listening activity is closed; a
		// result of 51966 sends nothing.
		boolean closeAllActivities = data == null && requestCode == 51966 && resultCode != 51966;
		if (closeAllActivities) {
			Intent i = new Intent();
			i.setAction("com.telnerex.mobile.edge.ACTION_CLOSE_ALL");
			sendBroadcast(i);
		}

	}

	@Override
	protected void onResume() {

		super.onResume();

		if (passcodeRequired || forcePasscodeCheck) {
			passcodeRequired = false;

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

			// The file name joins the account label and category, so each account keeps its own
			// passcode, password and last-prompt time.
			SharedPreferences sharedPreference = getSharedPreferences("edge_preferences" + accountInfo.getLabel() + accountInfo.getCategory(), 0);
			String loadedPasscode = sharedPreference.getString("edge_passcode", null);
			String loadedPassword = sharedPreference.getString("edge_password", null);
			// The timeout is in milliseconds, since it is compared with currentTimeMillis; the
			// default "0" lets any elapsed time trigger a prompt.
			long passcodeTimeout = Long.parseLong(preferences.getString("app_lock_timeout", "0"));
			long passcodeShownTime = sharedPreference.getLong("edge_passcode_show_time", 0);

			// Example: timeout 60000 and last prompt at T. At T+30000, T-30000 > T is false, so no
			// prompt; at T+90000, T+30000 > T is true, so it prompts.
			if (loadedPasscode != null && (System.currentTimeMillis() - passcodeTimeout > passcodeShownTime || forcePasscodeCheck)) {

				Intent intent = new Intent(this, PasscodeActivity.class);
				intent.putExtra("PASSCODE_VERIFY", true);
				intent.putExtra("PASSCODE_OLD", loadedPasscode);
				intent.putExtra("UI_MODE", 0);

				startActivityForResult(intent, 51966);

				// update the timer
				SharedPreferences.Editor editor = sharedPreference.edit();
				// Recording the prompt time suppresses further prompts on resumes within the
				// timeout.
				editor.putLong("edge_passcode_show_time", System.currentTimeMillis());
				editor.commit();
			}

			// passcodeShownTime was read before the write above, so when both a passcode and a
			// password are stored, both verification screens are launched.
			if (loadedPassword != null && (System.currentTimeMillis() - passcodeTimeout > passcodeShownTime || forcePasscodeCheck)) {

				Intent intent = new Intent(this, PasscodeActivity.class);
				intent.putExtra("PASSCODE_VERIFY", true);
				intent.putExtra("PASSWORD_OLD", loadedPassword);
				intent.putExtra("UI_MODE", 1);

				startActivityForResult(intent, 51966);

				// update the timer
				SharedPreferences.Editor editor = sharedPreference.edit();
				editor.putLong("edge_passcode_show_time", System.currentTimeMillis());
				editor.commit();
			}
			forcePasscodeCheck = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The flag is only raised when the whole process is not foreground, so moving between the
		// app's own activities does not prompt again.
		if (!isAppForeground(getApplicationContext())) {
			passcodeRequired = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!isAppForeground(getApplicationContext())) {
			passcodeRequired = true;
		}
	}

	// Release drawable callbacks and child views so they can be reclaimed
	public void unbindDrawables(View view) {
		if (view != null && view.getBackground() != null)
			view.getBackground().setCallback(null);

		// AdapterView is skipped because its removeAllViews throws UnsupportedOperationException.
		if (view != null && view instanceof ViewGroup && !(view instanceof android.widget.AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!isAppForeground(getApplicationContext())) {
			passcodeRequired = true;
		}

		// Each receiver was registered exactly once in onCreate, so both are removed here.
		unregisterReceiver(closeAllReceiver);
		unregisterReceiver(finishReceiver);

	}

	@Override
	public void onBackPressed() {

		finish();
		 super.onBackPressed();

	}

	/**
	 * Returns true only if a running process whose name equals the package name has
	 * IMPORTANCE_FOREGROUND; a null process list gives false.
	 */
	protected boolean isAppForeground(Context c) {
		final ActivityManager tasksActivityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> runningProcesses = null;

		runningProcesses = tasksActivityManager.getRunningAppProcesses();

		if (runningProcesses != null) {

			String packageName = c.getPackageName();

			for (ActivityManager.RunningAppProcessInfo runningProcess : runningProcesses) {

				if (runningProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && runningProcess.processName.equals(packageName)) {
					return true;
				}
			}

		}
		return false;
	}

}
