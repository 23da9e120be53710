/*
 * Static helpers for opening, sharing and emailing files, building a log report and controlling
 * the auto-upload alarm, plus small UI helpers. Paths under /data/data or /data/user are handed to
 * other apps as content URIs on the app's provider, and files under /system or /data/app are first
 * copied into the external cache; copyFile does those copies and the log copy. Auto-upload state
 * lives in per-account SharedPreferences named from the account's label and category, read by
 * runAutoUploadIfEnabled and restartAutoUpload and written by disableAutoUpload, while
 * scheduleAutoUpload and cancelAutoUpload must build matching PendingIntents.
 */
package com.telnerex.mobile.edge.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.tree.TreeNode;
import com.telnerex.mobile.base.util.AppConstants;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.base.util.StorageInfo;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.AutoUploadManager;
import com.telnerex.mobile.edge.activity.CopyToClipboardActivity;
import com.telnerex.mobile.edge.activity.task.FetchLatestMediaTask;
import com.telnerex.mobile.edge.autoupload.FileSyncManager;
import com.telnerex.mobile.edge.service.AutoUploadService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ShareUtils {
	
	/**
	 * Replaces dest with a byte copy of source; the nested finally blocks close the input even
	 * when opening dest fails, and close both streams when a read or write throws.
	 */
	public static void copyFile(File source, File dest) throws IOException {
		// Check if file exists and delete it first.
		if (dest.exists()) {
			dest.delete();
		}
		
		// Copy source to dest
		InputStream is = new FileInputStream(source);
		try {
			OutputStream os = new FileOutputStream(dest);
			try {
				// A 5 MB buffer is allocated on each call and held until the copy returns.
				byte[] buffer = new byte[5 * 1024 * 1024];
				int len;

				while ((len = is.read(buffer)) > 0) {
					os.write(buffer, 0, len);
				}
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
	}

	/**
	 * Opens through the cache branch with file watching turned off.
	 */
	public static void openFileDefault (Context context, String filePath, String fileExt){
		openFile(context, filePath, fileExt, true, false);
	}

	/**
	 * Chooses one of three ways to hand filePath to a viewer: with cache set, the file must lie
	 * under the app's files directory and is copied to the same relative folder in the external
	 * cache, then opened through a content URI; system and installed-app paths are copied to a
	 * flat temp folder and opened by file URI; any other path is opened in place by file URI.
	 */
	public static void openFile(Context context, String filePath, String fileExt, boolean cache, boolean watch) {
		Intent intentOpen = new Intent(Intent.ACTION_VIEW);

		if (cache) {
			// Prepare cache directory for file
			String fileName = CVUtilMethods.getLastPathSegment(filePath);
			File cacheDir = context.getExternalCacheDir();
			File curDir = cacheDir;
			
			// Keeps what follows the files directory and its slash; e.g. files dir
			// /data/data/x/files and path /data/data/x/files/a/b/c.pdf give a/b/c.pdf, then
			// cachePath a/b/.
			String localFilePath = filePath.substring(filePath.lastIndexOf(context.getFilesDir().getAbsolutePath()) + context.getFilesDir().getAbsolutePath().length() + 1);
			String cachePath = localFilePath.substring(0, localFilePath.lastIndexOf("/") + 1);
			
			// Only do this for folders that are *not* already in cache
			File path = new File(cacheDir.getAbsoluteFile() + "/" + cachePath);
			if (!path.exists()) {
				// Splitting a/b/ yields [a, b] because trailing empty strings are dropped; the
				// loop creates each parent in order, since mkdir makes only one level, and the
				// last folder is made after it.
				String fileFolders[] = cachePath.split("/");
				for (int i = 0; i < fileFolders.length - 1; i++) {
					curDir = new File(curDir, fileFolders[i]);
					curDir.mkdir();
				}
				File lastCacheDir = new File(curDir, fileFolders[fileFolders.length - 1]);
				lastCacheDir.mkdir();
			}

			// Copy from local to cache
			try {
				// A failed copy is only logged; the chooser is still launched for the cache path.
				copyFile(new File(filePath), new File(path + "/" + fileName));
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Get content that was copied to cache
			Uri uri = Uri.parse("content://com.telnerex.mobile.edge.provider/-" + path + "/" + fileName);
			intentOpen.setDataAndType(uri, CVUtilMethods.getMimeType(fileExt));
			// NEW_TASK lets a context that is not an activity start the chooser.
			intentOpen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Prompt the user with a list of programs that can open the file
			try {
				context.startActivity(Intent.createChooser(intentOpen, context.getString(R.string.open_with)));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, R.string.no_handler_for_this_type_of_file_, Toast.LENGTH_SHORT).show();
			}
			
			FileSyncManager sm = FileSyncManager.getInstance();
			// Watching starts only when the global flag, a FileSyncManager instance and the watch
			// argument all allow it, pairing the source path with its cache folder.
			if (AppConstants.FILE_WATCH_ENABLED && sm!=null && watch) sm.watch(context, filePath, context.getExternalCacheDir()+"/"+cachePath);
			
		} else if (filePath.startsWith("/system") || filePath.startsWith("/data/app")) { // Handle system and installed app files
			// Files here are copied into a shared temp folder under the external cache, so the
			// viewer opens the copy; this branch takes the MIME type from the path.
			String fileName = CVUtilMethods.getLastPathSegment(filePath);

			// Copy from local file to temp directory in external cache
			try {
				File temp = new File(context.getExternalCacheDir() + "/temp");
				if (!temp.exists())
					temp.mkdir();
				
				copyFile(new File(filePath), new File(context.getExternalCacheDir() + "/temp/" + fileName));
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Get content in external cache
			intentOpen.setDataAndType(Uri.parse("file://" + context.getExternalCacheDir() + "/temp/" + fileName), CVUtilMethods.getMimeType(filePath));
			intentOpen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Prompt the user with a list of programs that can open the file
			try {
				context.startActivity(Intent.createChooser(intentOpen, context.getString(R.string.open_with)));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, R.string.no_handler_for_this_type_of_file_, Toast.LENGTH_SHORT).show();
			}
		} else { // Else, just open it normally
			// Any other path is passed straight through as a file URI, with no copy.
			intentOpen.setDataAndType(Uri.parse("file://" +filePath), CVUtilMethods.getMimeType(filePath));
			intentOpen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Prompt the user with a list of programs that can open the file
			try {
				context.startActivity(Intent.createChooser(intentOpen, context.getString(R.string.open_with)));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, R.string.no_handler_for_this_type_of_file_, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Builds, but does not start, a send intent with the log file attached, the log report as body
	 * and a fixed recipient and subject; private-storage paths become provider content URIs,
	 * others go through FileProvider.getUriForFile, which throws IllegalArgumentException for a
	 * path outside its configured roots.
	 */
	public static Intent createLogEmailIntent(Context context, String logFilePath) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");

		boolean newContentUri = (logFilePath.startsWith("/data/data") || logFilePath.startsWith("/data/user")) ? true : false;
		Uri attachment = newContentUri ? Uri.parse("content://com.telnerex.mobile.edge.provider/-" + logFilePath) :
				FileProvider.getUriForFile(context, "com.telnerex.mobile.edge", new File(logFilePath));

		// If email app is available, target that.
		List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(emailIntent, 0);
		// Among activities handling message/rfc822, the first whose package name contains the
		// fixed substring is targeted; if none matches, the intent stays open to any mail app.
		if (!infos.isEmpty()) {
			for (ResolveInfo info : infos) {
				String packageName = info.activityInfo.packageName;
				if (packageName.contains("gmail")) {
					emailIntent.setPackage(packageName);
					break;
				}
			}
		}

		emailIntent.putExtra(Intent.EXTRA_STREAM, attachment);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs@app.example"});
		emailIntent.putExtra(Intent.EXTRA_TEXT, buildLogReport(context));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Mobile Client for Android Log file");
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The read grant lets the receiving app open the attached content URI.
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return emailIntent;
	}

	/**
	 * Produces four lines: device name, app version, and two values from the cached current user;
	 * the version stays empty when the package lookup fails.
	 */
	public static String buildLogReport(Context context) {
		ViewOptions account = CurrentUserCache.getCurrentUser();

		// Get version
		String versionName = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (pInfo != null)
				versionName = pInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		StorageInfo storageInfo = new StorageInfo(context);

		StringBuilder sb = new StringBuilder();
		sb.append("Device Name - ").append(storageInfo.getDeviceName()).append("\n");
		sb.append("Application Version - ").append(versionName).append("\n");
		sb.append("User - ").append(account.getColor()).append("\n");
		sb.append("Web console url - ").append(account.getCategory());

		return sb.toString();
	}
	
	/**
	 * Unlike createEmailAnyTypeIntent, the MIME type comes from the path, so only apps that accept
	 * that type are offered; private-storage paths use the provider URI, others a plain file URI.
	 */
	public static Intent createEmailFileIntent(String localFilePath, String fileName, Context context) {
		boolean newContentUri = (localFilePath.startsWith("/data/data") || localFilePath.startsWith("/data/user")) ? true : false;

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType(CVUtilMethods.getMimeType(localFilePath));
		emailIntent.putExtra(Intent.EXTRA_STREAM, newContentUri ? Uri.parse("content://com.telnerex.mobile.edge.provider/-" + localFilePath) : Uri.fromFile(new File(localFilePath)));
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Emailing - " + fileName);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, context.getString(R.string.share_file_email_content) + fileName);
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return emailIntent;
	}

	public static Intent createEmailAnyTypeIntent(String localFilePath, String fileName, Context context) {
		boolean newContentUri = (localFilePath.startsWith("/data/data") || localFilePath.startsWith("/data/user")) ? true : false;

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_STREAM, newContentUri ? Uri.parse("content://com.telnerex.mobile.edge.provider/-" + localFilePath) : Uri.fromFile(new File(localFilePath)));
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Emailing - " + fileName);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, context.getString(R.string.share_file_email_content) + fileName);
		emailIntent.setType("*/*");
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return emailIntent;
	}

	public static void shareText(Context context, String body) {
		// Share as plain text
		List<Intent> intents = new ArrayList<>();
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(sharingIntent, 0);
		if (list.isEmpty()) {
			sharingIntent.setType("*/*");
			list = context.getPackageManager().queryIntentActivities(sharingIntent, 0);
		}

		intents.add(createClipboardIntent(context, body));

		Intent chooserIntent = null;
		if (!intents.isEmpty()) {
			// Each target gets its own explicit intent, so subject and body are set per package
			// and entries from this app are skipped.
			for (ResolveInfo resolveInfo : list) {
				String packageName = resolveInfo.activityInfo.packageName;

				// Exclude edge
				if (packageName.equalsIgnoreCase("com.telnerex.mobile.edge"))
					continue;

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.email_subject_text));
				intent.putExtra(Intent.EXTRA_TEXT, body);
				intent.setType("text/plain");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setPackage(packageName);
				intents.add(intent);
			}

			// Remove last element to start the chooser intent.
			Intent lastItem = intents.remove(intents.size() - 1);
			chooserIntent = Intent.createChooser(lastItem, "Select app to share");

			// Add the rest of the elements to the chooser intent as initial intents.
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
		}

		context.startActivity(chooserIntent);
	}


	/**
	 * Create intent to copy text to clip board.
	 *
	 * @param context - application context
	 * @param text    - the text to copy to clip board.
	 * @return Intent to copy text to clip board.
	 */
	private static Intent createClipboardIntent(Context context, String text) {
		// The explicit component and own package make this intent resolve only to
		// CopyToClipboardActivity.
		Intent intent = new Intent(context, CopyToClipboardActivity.class);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.setType("text/plain");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setPackage(context.getPackageName());
		return intent;
	}

	/**
	 * Starts FetchLatestMediaTask only for a session with a nonzero timestamp whose preference
	 * equals the on string, ignoring case; a missing preference defaults to the off string.
	 */
	public static void runAutoUploadIfEnabled(Context context) {
		ViewOptions account = LoginHandler.getCurrentSession(context);
		if (account != null && account.getTimestamp() != 0) {
			String prefKey = "edge_preferences" + account.getLabel() + account.getCategory();
			SharedPreferences settings = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
			String autoUploadEnabled = settings.getString("auto_upload_on_off", context.getString(R.string.pref_auto_upload_off));
			if (autoUploadEnabled.equalsIgnoreCase(context.getString(R.string.pref_auto_upload_on))) {
				new FetchLatestMediaTask(context).execute();
			}
		}
	}
	
	/**
	 * Registers an inexact repeating RTC_WAKEUP alarm, first due now and then about every minute,
	 * that starts AutoUploadService; the platform may defer or batch these firings.
	 */
	public static void scheduleAutoUpload(Context context) {
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AutoUploadService.class);
		// FLAG_CANCEL_CURRENT cancels any existing PendingIntent for this request code and intent
		// before a new one is made; cancelAutoUpload relies on the same code and intent to find
		// it.
		PendingIntent pi = PendingIntent.getService(context, 654568790, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, 0);

		alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 60000L, pi);
	}
	
	
	public static void cancelAutoUpload(Context context) {
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AutoUploadService.class);
		// FLAG_NO_CREATE returns the existing PendingIntent or null, so nothing is created just to
		// be cancelled.
		PendingIntent pi = PendingIntent.getService(context, 654568790, intent, PendingIntent.FLAG_NO_CREATE);
		if (pi != null) {
			pi.cancel();
			alarm.cancel(pi);
		}
		// stopService also ends a running instance even when no alarm was found.
		context.stopService(intent);
	}
	
	/**
	 * Runs an immediate fetch only when a client name is stored, auto upload is on and the network
	 * type preferred in settings is available, then re-arms the alarm if asked; without a session
	 * it returns before doing either.
	 */
	public static void restartAutoUpload(Context context, boolean scheduleAutoUpload) {
		ViewOptions account = LoginHandler.getCurrentSession(context);
		if (account == null)
			return;
		String prefKey = "edge_preferences" + account.getLabel() + account.getCategory();
		SharedPreferences settings = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
		String autoUploadOn = settings.getString("auto_upload_on_off", context.getString(R.string.pref_auto_upload_off));
		String clientName = settings.getString("auto_upload_Client_name", null);
		if (clientName != null && autoUploadOn.equalsIgnoreCase(context.getString(R.string.pref_auto_upload_on)) && AutoUploadManager.getInstance().isDesiredNetworkAvailable(context, settings)) {
			new FetchLatestMediaTask(context).execute();
		}
		
		// Reset auto upload service
		if (scheduleAutoUpload) {
			scheduleAutoUpload(context);
		}
	}
	
	/**
	 * Turn auto upload off and cancel scheduled auto upload job
	 * @param context
	 */
	public static void disableAutoUpload(Context context) {
		ViewOptions account = LoginHandler.getCurrentSession(context);
		if (account == null)
			return;
		
		String prefKey = "edge_preferences" + account.getLabel() + account.getCategory();
		SharedPreferences settings = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// Set auto upload to off and set it to run only on wifi
		editor.putString("auto_upload_on_off", context.getString(R.string.pref_auto_upload_off));
		editor.putString("upload_type_settings", context.getString(R.string.pref_auto_upload_wifi));
		// commit writes synchronously, so the settings are saved before the job is cancelled.
		editor.commit();
		
		// Cancel saved auto upload job
		ShareUtils.cancelAutoUpload(context);
	}

	/**
	 * Tries the fixed browser package first; if it has no activity for the URL, the same intent is
	 * sent again with no package so the system default handles it, and a failure there propagates
	 * to the caller.
	 */
	public static void openInChrome(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setPackage("com.android.chrome");
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			// Chrome browser presumably not installed, open in default system browser
			intent.setPackage(null);
			context.startActivity(intent);
		}
	}

	public static void hideKeyboard(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * True only for an owner whose node resource has the same getCount value as the account; a
	 * node without a resource gives false.
	 */
	public static boolean isSameAccount(ViewOptions account, TreeNode node, boolean isOwner) {
		if (!isOwner) {
			return false;
		}
		ViewOptions resource = node.getResource();
		return resource != null && resource.getCount() == account.getCount();
	}

	/**
	 * True when isOwner holds and either the request's kind equals the account's getCount or
	 * isSameAccount matches; a null request falls through to the node check.
	 */
	public static boolean isOwnerOf(ShareRequest request, ViewOptions account, TreeNode node, boolean isOwner) {
		if (!isOwner) {
			return false;
		}

		if (request != null && request.kind == account.getCount()) {
			return true;
		}
		return isSameAccount(account, node, isOwner);
	}

	/**
	 * Two space-separated parts give their first letters, e.g. "Jane Doe" gives "JD"; one nonempty
	 * part gives its first character; any other count, such as three names or a double space,
	 * gives an empty string.
	 */
	public static String initials(String displayName) {
		String initials = "";
		String[] name = displayName.split(" ");
		if (name.length == 2) {
			initials = name[0].trim().substring(0, 1) + name[1].trim().substring(0, 1);
		} else if (name.length == 1 && displayName.length() > 0) {
			// Handle one name case
			initials = displayName.substring(0, 1);
		}
		return initials;
	}

	public static int dpToPx(Context context, int dp) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// applyDimension scales by screen density, so 16 dp at density 2.0 is 32 px; the cast
		// drops any fraction.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				displayMetrics);
		return px;
	}
	
	/**
	 * Returns the path of log-latest.html in the LogFiles folder under internal storage, or, when
	 * attachToEmail is set, the path of a copy made in the external cache.
	 */
	public static String getLogFilePath(Context context, boolean attachToEmail) {
		File logFolder = new File(context.getFilesDir().getAbsolutePath() + File.separator + "LogFiles");
		String logFilePath = logFolder.getAbsolutePath() + File.separator + "log-latest.html";
		File logFile = new File(logFilePath);
		String path = logFile.getAbsolutePath();
		if (attachToEmail) {
			File logFileExternal = new File(context.getExternalCacheDir(), "log-latest.html");
			// A failed copy is only logged; the internal path is then returned.
			try {
				copyFile(logFile, logFileExternal);
				path = logFileExternal.getAbsolutePath();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return path;
	}

	public static void showSnackbar(CoordinatorLayout coordinatorLayout, int stringResourceId) {
		Snackbar.make(coordinatorLayout, stringResourceId, Snackbar.LENGTH_SHORT).show();
	}

	public static void showSnackbar(View view, String text) {
		Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show();
	}

	/**
	 * Return the screen width in dp/100.
	 * @param context
	 * @return the screen width in dp/100
	 */
	public static int getScreenWidthUnits(Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// E.g. 1080 px at density 2.625 is about 411 dp, giving 4; integer truncation drops any
		// partial hundred.
		return (int) ((displayMetrics.widthPixels/displayMetrics.density)/100);
	}
}
