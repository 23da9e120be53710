/*
 * Writes a downloaded item to a document URI chosen by the user, on a worker thread behind a
 * progress dialog. exportFile takes write permission on the URI and opens an output stream. If the
 * device has room for the item, it has ExportFileUtils stream the content into it, and the
 * permission and stream are released in the finally block. onPostExecute reports success, or
 * deletes the target document and shows a message matching the failure status.
 */
package com.telnerex.mobile.edge.activity.task;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.telnerex.mobile.base.model.DownloadItem;
import com.telnerex.mobile.base.model.DownloadItem.DownloadStatus;
import com.telnerex.mobile.base.util.StorageInfo;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.util.ExportFileUtils;
import com.telnerex.mobile.edge.util.FileUtils;

import java.io.FileNotFoundException;
import java.io.OutputStream;

public class ExportFileTask extends AsyncTask<Void, Void, DownloadStatus> {

	private static final String TAG = ExportFileTask.class.getSimpleName();
	Activity activity;
	Uri uri;
	DownloadItem item;
	ProgressDialog progressDialog;

	public ExportFileTask(Activity act, Uri destUri, DownloadItem download) {
		this.activity = act;
		this.uri = destUri;
		this.item = download;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = ProgressDialog.show(activity, "Exporting files", "");
	}

	/**
	 * takePersistableUriPermission needs API level 19, hence the annotation on this method and on
	 * doInBackground.
	 */
	@TargetApi(19)
	protected DownloadStatus exportFile(Void... params) {

		DownloadStatus status = null;

		ContentResolver cr = activity.getContentResolver();
		OutputStream os = null;
		// Tracks whether the permission was taken, so the finally block only releases a grant that
		// exists.
		boolean granted = false;
		
		try {
			cr.takePersistableUriPermission(this.uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			granted = true;

			os = cr.openOutputStream(this.uri);
			ExportFileUtils utils = new ExportFileUtils();

            StorageInfo storage = new StorageInfo(this.activity);

            if(storage.hasSpaceFor(this.item.getTotalBytes())) {
				// Records that are neither paused nor verified go through downloadFile; the rest
				// use downloadRestoredFile.
				if (!this.item.isPaused() && !this.item.isVerified()) {
					status = utils.downloadFile(activity, os, this.item);
				} else {
					status = utils.downloadRestoredFile(activity, this.item, os);
				}
			} else {
				/* Not enough space on the device */
				status = DownloadStatus.DEVICE_MEMORY_INSUFFICIENT;
			}

		} catch (FileNotFoundException e) {
			// On a missing document or a refused permission, status stays null, which
			// onPostExecute treats as a generic export failure.
			Log.e(TAG,"File Not Found Exception - " + e.getMessage());
		} catch (SecurityException e) {
			Log.e(TAG,"Security Exception - " + e.getMessage());
		} finally {
			if (granted) {
				cr.releasePersistableUriPermission(this.uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
			if (os != null) {
				try {
					os.close();
				} catch (RuntimeException rethrown) {
					// Runtime exceptions from close propagate, while checked ones such as
					// IOException are swallowed.
					throw rethrown;
				} catch (Exception e) {
					// Close failures are ignored
				}
			}
		}

		return status;
	}

	@Override
	@TargetApi(19)
	protected DownloadStatus doInBackground(Void... params) {
		return exportFile(params);
	}

	@Override
	protected void onPostExecute(DownloadStatus result) {
		super.onPostExecute(result);
		// The dialog is closed before any result handling, for success and failure alike.
		progressDialog.cancel();
		if (result == DownloadStatus.DOWNLOAD_COMPLETE) {
			Toast.makeText(this.activity, R.string.export_successful,
					Toast.LENGTH_SHORT).show();
		} else {
			/* Delete the file created for the export */
			FileUtils.deleteDocument(this.activity, this.uri);

			if (result == DownloadStatus.DOWNLOAD_TOO_LARGE) {
				Toast.makeText(this.activity,
						R.string._download_size_too_large,
						Toast.LENGTH_SHORT).show();
			} else if (result == DownloadStatus.DEVICE_MEMORY_INSUFFICIENT) {
				Toast.makeText(this.activity,
						R.string.device_memory_insufficient_for_export,
						Toast.LENGTH_SHORT).show();
			} else if(result == DownloadStatus.DOWNLOAD_PERMISSION_NOT_AVAILABLE) {
                Toast.makeText(this.activity, R.string.preview_download_permission_not_available,
                        Toast.LENGTH_SHORT).show();
            } else {
				Toast.makeText(this.activity, R.string.export_failed,
						Toast.LENGTH_SHORT).show();
			}
			
		}

	}
}
