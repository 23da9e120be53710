/*
 * Copies server-side global parameters into the private "LOGIN" shared preferences on a worker
 * thread. Each parameter is fetched through LoginHandler, trimmed and parsed as an integer. All
 * writes are applied together by the single commit at the end.
 */
package com.telnerex.mobile.edge.activity.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.sharing.Permissions.PasswordComplexity;
import com.telnerex.mobile.base.config.AppPrefs;
import com.telnerex.mobile.base.util.CVUtilMethods;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrefsSyncTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = PrefsSyncTask.class.getSimpleName();

	private static Logger LOG = LoggerFactory.getLogger(PrefsSyncTask.class);

	Context context;

	public PrefsSyncTask(Context ctx) {
		this.context = ctx;

	}

	@Override
	protected Void doInBackground(Void... params) {
		return fetchGlobalSettings(params);
	}

	protected Void fetchGlobalSettings(Void... params) {
		LOG.debug("Fetching gx global param settings");
		SharedPreferences.Editor prefsEditor = this.context.getApplicationContext().getSharedPreferences("LOGIN", Context.MODE_PRIVATE)
                .edit();

		String deleteCacheOnLogout = LoginHandler.getGlobalParam(this.context,
				"MobileCacheDeleteStrategy");
		// A blank value leaves the stored preference unchanged. A non-numeric one makes
		// Integer.parseInt throw, so nothing from this run is committed.
		if (!CVUtilMethods.isEmptyText(deleteCacheOnLogout)) {
			prefsEditor.putInt("delete_cache_on_logout", Integer.parseInt(deleteCacheOnLogout.trim()));
		}
		String allowExportFiles = LoginHandler.getGlobalParam(this.context,
				"MobileAndroidExportFilesFeature");
		if (!CVUtilMethods.isEmptyText(allowExportFiles)) {
			prefsEditor.putInt("MobileAndroidExportFilesFeature", Integer.parseInt(allowExportFiles.trim()));
		}

		/* Set app-level password policy */
		if(AppPrefs.isPublicSharePasswordComplexityEnforced(this.context)) {
			// Only fetched when the app enforces password complexity for public shares. A missing
			// value stores the NO_COMPLEXITY level instead of keeping the old one.
			String passwordComplexityLevel = LoginHandler.getGlobalParam(this.context,
					"passwordComplexityLevel");
			if(!CVUtilMethods.isEmptyText(passwordComplexityLevel)){
				prefsEditor.putInt("passwordComplexityLevel", Integer.parseInt(passwordComplexityLevel.trim()));
			} else {
				prefsEditor.putInt("passwordComplexityLevel", PasswordComplexity.NO_COMPLEXITY.getLevel());
			}
		}

		// commit writes synchronously, which is acceptable here because this runs off the main
		// thread.
		prefsEditor.commit();
		return null;

	}

}
