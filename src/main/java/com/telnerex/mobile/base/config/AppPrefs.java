/*
 * Reads and writes app settings held in Android SharedPreferences, and derives feature gates from
 * the server version stored there. It uses two stores. One is a per-user file whose name joins
 * "edge_preferences" with a user's label and category. Root GUIDs and the mongo_db_enabled flag
 * take that user from CurrentUserCache, so a current user must be cached first; sort order uses
 * the ViewOptions passed in. The other is the shared "LOGIN" file, which holds the server version,
 * service packs, password complexity and the saved login. Every version gate reads cs_version and
 * reads major_service_pack only when cs_version is above 10, so a missing or old version counts as
 * service pack 0.
 */
package com.telnerex.mobile.base.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.telnerex.mobile.base.database.ClientDatabase;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.CurrentUserCache;

public class AppPrefs {

	private static final String logTag = AppPrefs.class.getSimpleName();

	/**
	 * Stores the GUID under a key built from both ids, so each commcell and client pair keeps its
	 * own value; for example, commcell 3 and client 12 give the key "3_12_rootGUID". Returns the
	 * result of commit(), which is true when the write reached storage.
	 */
	public static boolean saveRootGuid(Context context, String guid,
			int commcellId, int clientId) {
		ViewOptions currentUser = CurrentUserCache.getCurrentUser();
		SharedPreferences pref = context.getSharedPreferences(
				"edge_preferences" + currentUser.getLabel()
						+ currentUser.getCategory(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(commcellId + "_" + clientId + "_" + "rootGUID", guid);
		return editor.commit();
	}

	/**
	 * Reads the value saved by saveRootGuid for the same ids and current user, and returns an
	 * empty string when none was saved.
	 */
	public static String getRootGuid(Context context, int commcellId,
			int clientId) {
		ViewOptions currentUser = CurrentUserCache.getCurrentUser();
		SharedPreferences pref = context.getSharedPreferences(
				"edge_preferences" + currentUser.getLabel()
						+ currentUser.getCategory(), Context.MODE_PRIVATE);
		return pref.getString(commcellId + "_" + clientId + "_" + "rootGUID",
				"");
	}


	/**
	 * Comments need the mongo_db_enabled flag plus a server at service pack 2 with minor pack 2 or
	 * later, or any major pack above 2. Example: cs_version 11, major 2, minor 1 gives false;
	 * minor 3 gives true; major 3 gives true whatever the minor. With cs_version at or below 10
	 * the major pack stays 0, so the result is false.
	 */
	public static boolean isCommentsAvailable(Context context) {
		boolean isCommentsAvailable = false;
		if( isMongoDbEnabled(context) )
		{
			isCommentsAvailable = true;	
			SharedPreferences preferences = context.getApplicationContext()
					.getSharedPreferences("LOGIN", 0);
			int version = preferences.getInt("cs_version", 10);
			int majorServicePack = 0;
			if (version > 10) {
				majorServicePack = preferences
						.getInt("major_service_pack", 0);
			}
			if (majorServicePack < 2
					|| (majorServicePack <= 2 && preferences.getInt(
							"minor_service_pack", 0) < 2)) {
				isCommentsAvailable = false;
			}
			Log.d(logTag, "Version is - " + version
					+ " and comments available - " + isCommentsAvailable);
		}
		return isCommentsAvailable;
	}

	/**
	 * A missing flag counts as enabled, so a user with no stored value gets true.
	 */
	public static boolean isMongoDbEnabled(Context context) {
		boolean isMongodbEnabled = false;
		ViewOptions currentUser = CurrentUserCache.getCurrentUser();
		SharedPreferences pref = context.getSharedPreferences(
				"edge_preferences" + currentUser.getLabel()
						+ currentUser.getCategory(), Context.MODE_PRIVATE);
		isMongodbEnabled = pref.getBoolean("mongo_db_enabled", true);
		
		return isMongodbEnabled;
	}
	
	/**
	 * Same test as isCommentsAvailable with the bar raised to service pack 4: major 5 passes,
	 * major 4 needs minor pack 2 or more, and major 3 fails.
	 */
	public static boolean isFsCommentsAvailable(Context context) {
		boolean isCommentsEnabled = false;
		if( isMongoDbEnabled(context) )
		{
			isCommentsEnabled = true;
			SharedPreferences preferences = context.getApplicationContext()
					.getSharedPreferences("LOGIN", 0);
			int version = preferences.getInt("cs_version", 10);
			int majorServicePack = 0;
			if (version > 10) {
				majorServicePack = preferences
						.getInt("major_service_pack", 0);
			}
			if (majorServicePack < 4
					|| (majorServicePack <= 4 && preferences.getInt(
							"minor_service_pack", 0) < 2)) {
				isCommentsEnabled = false;
			}
			Log.d(logTag, "Version is - " + version
					+ " and comments on FS available - " + isCommentsEnabled);
		}
		return isCommentsEnabled;
	}
	
	/**
	 * Always returns true, whatever the context.
	 */
	public static boolean isDefaultAllowed(Context context) {
		boolean isDefaultAllowed = true;
		return isDefaultAllowed;
	}
	
	/**
	 * True from major service pack 4 on; the minor pack is not consulted here.
	 */
	public static boolean isPublicSharePasswordComplexityEnforced(Context context) {
		boolean isEnforced = false;
		SharedPreferences preferences = context.getApplicationContext()
				.getSharedPreferences("LOGIN", 0);
		int version = preferences.getInt("cs_version", 10);
		int majorServicePack = 0;
		if (version > 10) {
			majorServicePack = preferences
					.getInt("major_service_pack", 0);
		}
		if (majorServicePack >= 4) {
			isEnforced  = true;
		}
		Log.d(logTag, "Version is - " + version
				+ " and enforce public share password complexity - " + isEnforced);
		return isEnforced;
	}

	/**
	 * Returns 0 when the login store holds no complexity level.
	 */
	public static int getPasswordComplexityLevel(Context context){

		SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("LOGIN", 0);
		int complexityLevel = preferences.getInt("passwordComplexityLevel",0);
		return complexityLevel;
	}

	/**
	 * True when cs_version is above 10 and major_service_pack is 5 or more.
	 */
	public static boolean isServicePackFiveOrLater(Context context) {
		boolean flag = false;
		SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("LOGIN", 0);
		int i = preferences.getInt("cs_version", 10);
		int j = 0;
		if (i > 10)
			j = preferences.getInt("major_service_pack", 0);
		if (j >= 5)
			flag = true;
		return flag;
	}


	/**
	 * Runs the same test as isServicePackFiveOrLater.
	 */
	public static boolean isServicePackFiveOrLaterCheck(Context context)
	{
		boolean flag = false;
		SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("LOGIN", 0);
		int i = preferences.getInt("cs_version", 10);
		int j = 0;
		if (i > 10)
			j = preferences.getInt("major_service_pack", 0);
		if (j >= 5)
			flag = true;
		return flag;
	}
	
	/**
	 * Threshold 7; isServicePackSevenOrLaterCheck runs the same test.
	 */
	public static boolean isServicePackSevenOrLater(Context context)
	{
		boolean flag = false;
		SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("LOGIN", 0);
		int i = preferences.getInt("cs_version", 10);
		int j = 0;
		if (i > 10)
			j = preferences.getInt("major_service_pack", 0);
		if (j >= 7)
			flag = true;
		return flag;
	}
	
	/**
	 * Threshold 6. RequestBuilder.buildRecallUrl uses it to decide whether the destination joins
	 * the recall path.
	 */
	public static boolean isServicePackSixOrLater(Context context) {
		boolean flag = false;
		SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("LOGIN", 0);
		int i = preferences.getInt("cs_version", 10);
		int j = 0;
		if (i > 10)
			j = preferences.getInt("major_service_pack", 0);
		if (j >= 6)
			flag = true;
		return flag;
	}


	public static boolean isServicePackSevenOrLaterCheck(Context context) {
		boolean flag = false;
		SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("LOGIN", 0);
		int i = preferences.getInt("cs_version", 10);
		int j = 0;
		if (i > 10)
			j = preferences.getInt("major_service_pack", 0);
		if (j >= 7)
			flag = true;
		return flag;
	}

	/**
	 * Delegates to a new ClientDatabase, passing the option's count and category; the result comes
	 * entirely from isDriveAvailable.
	 */
	public static boolean isServerReachable(Context context,ViewOptions option) {
		boolean isAvailable = new ClientDatabase(context).isDriveAvailable(option.getCount(),option.getCategory());
		return isAvailable;
	}

	
	/**
	 * Threshold 8, read the same way as the other service pack gates.
	 */
	public static boolean isServicePackEightOrLater(Context context) {
		boolean result = false;
		SharedPreferences preferences = context.getApplicationContext()
				.getSharedPreferences("LOGIN", 0);
		int version = preferences.getInt("cs_version", 10);
		int servicePack = 0;
		if (version > 10) {
			servicePack = preferences.getInt("major_service_pack", 0);
		}
		if (servicePack >= 8) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns -1 when no sort order was stored for this label and category.
	 */
	public static int getSortOrder(Context context, ViewOptions options)
	{
		SharedPreferences pref = context.getSharedPreferences("edge_preferences" + options.getLabel() + options.getCategory(), Context.MODE_PRIVATE);
		int sortOrder = pref.getInt("sort_order", -1);
		return sortOrder;
	}
	
	/**
	 * commit() writes synchronously on the calling thread, and its result is dropped here.
	 */
	public static void setSortOrder(Context context, ViewOptions options, int sortOrder)
	{
		SharedPreferences pref = context.getSharedPreferences("edge_preferences" + options.getLabel() + options.getCategory(),Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("sort_order", sortOrder);
		editor.commit();
	}

	/**
	 * Stores the options' color as USER_NAME and their category as WEB_SERVER in the shared LOGIN
	 * file; loadLogin reads them back into the same fields.
	 */
	public static void saveLogin(Context context, ViewOptions options) {
		SharedPreferences pref = context.getSharedPreferences("LOGIN", 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("USER_NAME", options.getColor());
		editor.putString("WEB_SERVER", options.getCategory());
		editor.commit();
	}

	/**
	 * Fields that saveLogin does not write keep whatever a new ViewOptions holds, and missing keys
	 * come back as empty strings.
	 */
	public static ViewOptions loadLogin(Context context) {
		ViewOptions options = new ViewOptions();
		SharedPreferences pref = context.getSharedPreferences("LOGIN", 0);
		options.setColor(pref.getString("USER_NAME", ""));
		options.setCategory(pref.getString("WEB_SERVER", ""));
		return options;

	}
}
