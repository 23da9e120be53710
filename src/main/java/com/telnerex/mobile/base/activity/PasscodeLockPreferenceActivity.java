/*
 * A preference-screen counterpart of PasscodeLockActivity that applies the same timed passcode and
 * password check. It reads and clears PasscodeLockActivity.passcodeRequired, so a flag raised by
 * either activity type prompts in whichever resumes next. It does not read forcePasscodeCheck. Its
 * onActivityResult is stricter: it ignores the request code and sends close-all for any result
 * without data or with a code other than 51966. Its two receivers finish it on close-all or logout
 * and are unregistered in onDestroy.
 */
package com.telnerex.mobile.base.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.AppConstants;

import java.util.List;

@SuppressWarnings("deprecation")
public class PasscodeLockPreferenceActivity extends PreferenceActivity {

	private ViewOptions accountInfo;

	private BroadcastReceiver closeAllReceiver;
	private BroadcastReceiver finishReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		accountInfo = LoginHandler.getCurrentSession(getApplicationContext());

		// registering our receiver
		closeAllReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		// registering our receiver
		finishReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};

		registerReceiver(closeAllReceiver, new IntentFilter("com.telnerex.mobile.edge.ACTION_CLOSE_ALL"));
		registerReceiver(finishReceiver, new IntentFilter(AppConstants.ACTION_LOGOUT));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Example: a child returns 51966 with data, so nothing happens; the same code with null
		// data, or any other code with data, closes all listening activities.
		if (data == null) {
			Intent i = new Intent();
			i.setAction("com.telnerex.mobile.edge.ACTION_CLOSE_ALL");
			sendBroadcast(i);
		} else {
			if (resultCode != 51966) {
				Intent i = new Intent();
				i.setAction("com.telnerex.mobile.edge.ACTION_CLOSE_ALL");
				sendBroadcast(i);
			}
		}

	}

	@Override
	protected void onResume() {

		super.onResume();

		// forcePasscodeCheck is not consulted here, so it stays set until a PasscodeLockActivity
		// resumes.
		if (PasscodeLockActivity.passcodeRequired) {
			PasscodeLockActivity.passcodeRequired = false;
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

			// This uses the same per-account preference file as PasscodeLockActivity, so both
			// share the passcode and the last-prompt time.
			SharedPreferences sharedPreference = getSharedPreferences("edge_preferences" + accountInfo.getLabel() + accountInfo.getCategory(), 0);
			String loadedPasscode = sharedPreference.getString("edge_passcode", null);
			String loadedPassword = sharedPreference.getString("edge_password", null);
			long passcodeTimeout = Long.parseLong(preferences.getString("app_lock_timeout", "0"));
			long passcodeShownTime = sharedPreference.getLong("edge_passcode_show_time", 0);

			// This is the same rule as in PasscodeLockActivity: prompt once more than the timeout
			// in milliseconds has passed since the last prompt.
			if (loadedPasscode != null && System.currentTimeMillis() - passcodeTimeout > passcodeShownTime) {

				Intent intent = new Intent(this, PasscodeActivity.class);
				intent.putExtra("PASSCODE_VERIFY", true);
				intent.putExtra("PASSCODE_OLD", loadedPasscode);
				intent.putExtra("UI_MODE", 0);

				startActivityForResult(intent, 51966);

				// update the timer
				SharedPreferences.Editor editor = sharedPreference.edit();
				editor.putLong("edge_passcode_show_time", System.currentTimeMillis());
				editor.commit();
			}

			// The shown time was read before the update above, so with both credentials stored
			// both screens open.
			if (loadedPassword != null && System.currentTimeMillis() - passcodeTimeout > passcodeShownTime) {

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
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// This writes the shared flag in PasscodeLockActivity, so the next resumed activity of
		// either type performs the check.
		if (!isAppForeground(getApplicationContext())) {
			PasscodeLockActivity.passcodeRequired = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!isAppForeground(getApplicationContext())) {
			PasscodeLockActivity.passcodeRequired = true;
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		if (!isAppForeground(getApplicationContext())) {
			PasscodeLockActivity.passcodeRequired = true;
		}

		if (closeAllReceiver != null) {
			unregisterReceiver(closeAllReceiver);
		}

		if (finishReceiver != null) {
			unregisterReceiver(finishReceiver);
		}
	}

	/**
	 * Matches only the process named exactly as the package with IMPORTANCE_FOREGROUND; a null
	 * list means not foreground.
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
