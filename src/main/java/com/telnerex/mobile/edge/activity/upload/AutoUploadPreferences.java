/*
 * Stores and reads auto-upload settings in a SharedPreferences file whose name joins a fixed
 * prefix with the current session's label and category, so each session keeps its own values. A
 * single lazily built instance is shared across the process, and reset() drops it so the next
 * getInstance binds to whatever session is current then. The two save methods copy an upload
 * target from a BackupItem2 and switch auto-upload on, applySettings copies the stored target back
 * into an UploadTask, and the remaining methods read or set the on/off flag.
 */
package com.telnerex.mobile.edge.activity.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.UploadTask;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.edge.R;

public class AutoUploadPreferences {

	private SharedPreferences preferences;
	private Context context;
	private static AutoUploadPreferences instance;
	ViewOptions session;

	private AutoUploadPreferences(Context context) {
		this.context = context;
		session = LoginHandler.getCurrentSession(context);
		// The file name is fixed when the instance is built, so a session change is only picked up
		// after reset() and a new getInstance call.
		preferences = context.getSharedPreferences("edge_preferences" + session.getLabel() + session.getCategory(), Context.MODE_PRIVATE);
	}

	/**
	 * Double-checked creation keeps the context passed by the first caller; contexts passed on
	 * later calls are ignored.
	 */
	public static AutoUploadPreferences getInstance(Context context) {
		if (instance == null) {
			synchronized (AutoUploadPreferences.class) {
				if (instance == null) {
					instance = new AutoUploadPreferences(context);
				}
			}
		}
		return instance;
	}
	
	public static void reset() {
		instance = null;
	}

	/**
	 * Each stored key goes to a fixed UploadTask setter: client id to progress, client name to
	 * thumbnailUrl, cs id to offset, folder to errorMessage and subclient id to position. If
	 * nothing was saved, ints come back 0, strings "" and the edge-drive flag false.
	 */
	public UploadTask applySettings(UploadTask task) {
		task.setProgress(preferences.getInt("auto_upload_client_id", 0));
		task.setThumbnailUrl(preferences.getString("auto_upload_Client_name", ""));
		task.setOffset(preferences.getInt("auto_upload_cs_id", 0));
		task.setErrorMessage(preferences.getString("auto_upload_folder", ""));
		task.setPosition(preferences.getInt("auto_upload_subclient_id", 0));
		task.setDeleted(preferences.getBoolean("is_auto_upload_to_edge_drive", false));
		return task;
	}

	public boolean saveSettings(BackupItem2 item) {
		SharedPreferences.Editor editor = preferences.edit();
		// Saving a target also switches auto-upload on, so isEnabled reports true after a
		// successful save.
		editor.putString("auto_upload_on_off", context.getString(R.string.pref_auto_upload_on));
		editor.putBoolean("is_auto_upload_folder_set", true);
		editor.putInt("auto_upload_client_application_id", item.getFlags());
		editor.putInt("auto_upload_client_id", item.getItemState());
		editor.putString("auto_upload_Client_name", item.getName());
		editor.putInt("auto_upload_cs_id", item.getOwnerId());
		// The folder is the detail's count followed by a backslash and "Pictures"; for example, a
		// count of 12 gives "12\Pictures".
		editor.putString("auto_upload_folder", item.getDetail().getCount() + "\\Pictures");
		editor.putInt("auto_upload_subclient_id", item.getVersion());
		editor.putBoolean("is_auto_upload_to_edge_drive", item.isPinned());
		// Each of the two option keys is written back with its current value, or with the wifi or
		// photos default on the first save, so both keys always hold a value after saving.
		editor.putString("upload_type_settings", preferences.getString("upload_type_settings", context.getString(R.string.pref_auto_upload_wifi)));
		editor.putString("upload_content_settings", preferences.getString("upload_content_settings", context.getString(R.string.pref_auto_upload_photos)));
		// commit writes synchronously and returns false if the values could not be persisted.
		return editor.commit();
	}
	/**
	 * Identical to saveSettings except that the folder is stored exactly as the caller passes it.
	 */
	public boolean saveSettingsWithFolder(BackupItem2 item,String folderPath) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("auto_upload_on_off", context.getString(R.string.pref_auto_upload_on));
		editor.putBoolean("is_auto_upload_folder_set", true);
		editor.putInt("auto_upload_client_application_id", item.getFlags());
		editor.putInt("auto_upload_client_id", item.getItemState());
		editor.putString("auto_upload_Client_name", item.getName());
		editor.putInt("auto_upload_cs_id", item.getOwnerId());
		editor.putString("auto_upload_folder", folderPath);
		editor.putInt("auto_upload_subclient_id", item.getVersion());
		editor.putBoolean("is_auto_upload_to_edge_drive", item.isPinned());
		editor.putString("upload_type_settings", preferences.getString("upload_type_settings", context.getString(R.string.pref_auto_upload_wifi)));
		editor.putString("upload_content_settings", preferences.getString("upload_content_settings", context.getString(R.string.pref_auto_upload_photos)));
		return editor.commit();
	}

	public boolean isEnabled() {
		// A missing key counts as off, and the comparison with the "on" string ignores case.
		String status = preferences.getString("auto_upload_on_off", context.getString(R.string.pref_auto_upload_off));
		return status.equalsIgnoreCase(context.getString(R.string.pref_auto_upload_on));
	}

	public boolean hasClientName() {
		String clientName = preferences.getString("auto_upload_Client_name", null);
		// True only when a non-empty client name has been saved by one of the save methods.
		return clientName != null && !TextUtils.isEmpty(clientName);
	}

	/**
	 * Only flips the on/off flag without storing a target; hasClientName tells whether a target
	 * exists.
	 */
	public boolean enable() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("auto_upload_on_off", context.getString(R.string.pref_auto_upload_on));
		return editor.commit();
	}

}
