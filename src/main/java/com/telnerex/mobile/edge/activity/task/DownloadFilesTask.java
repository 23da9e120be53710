/*
 * Turns a list of backup items into download records on a worker thread and passes the ones that
 * need fetching to DownloadService. onPreExecute shows a toast and, when requested, a dialog
 * naming the first item; its cancel button or dismissal cancels the task. doInBackground calls
 * fetchDownloads, which reads, deletes, creates or resets rows in the download database.
 * onPostExecute closes the dialog and starts the service with the resulting list. The session is
 * read once in the constructor and supplies the lookup keys for every item.
 */
package com.telnerex.mobile.edge.activity.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.database.ClientDatabase;
import com.telnerex.mobile.base.database.DownloadDatabase;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.DownloadItem;
import com.telnerex.mobile.base.model.DownloadItem.DownloadStatus;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.NotificationHelper;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.service.DownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Prepares one or more items for download and hands them to the
 * DownloadService.
 */
public class DownloadFilesTask extends AsyncTask<Void, Void, ArrayList<DownloadItem>> {

	private final static String TAG = DownloadFilesTask.class.getSimpleName();

	private Context context;

	private List<BackupItem> items;

	/**
	 * Client record used for every new download; when null, each item's client is looked up
	 * separately.
	 */
	private BackupItem2 target;

	private boolean shareAfterDownload;

	private AlertDialog progressDialog;

	private DownloadDatabase downloadDao;

	private boolean showProgress;

	private ViewOptions session;

	public DownloadFilesTask(Context ctx, List<BackupItem> items, BackupItem2 target,
							 boolean shareAfterDownload, boolean showProgress) {
		this.context = ctx;
		this.items = items;
		this.target = target;
		this.shareAfterDownload = shareAfterDownload;
		this.showProgress = showProgress;
		this.downloadDao = new DownloadDatabase(this.context);
		this.session = LoginHandler.getCurrentSession(this.context);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Toast.makeText(context, context.getString(R.string.downloads_started), Toast.LENGTH_SHORT).show();
		if (this.showProgress) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			View updateView = mInflater.inflate(R.layout.progress_dialog, null);
			TextView downloadFileNameText = (TextView) updateView
					.findViewById(R.id.downloadFileName);
			// Requires a non-empty item list whenever showProgress is true, since the first item's
			// path is read unconditionally.
			downloadFileNameText.setText(this.items.get(0).getPath());

			String title = shareAfterDownload ? "Share file" : "Downloading file";

			progressDialog = new AlertDialog.Builder(context)
					.setPositiveButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									DownloadFilesTask.this.cancel(true);
								}
							}).setTitle(title).setView(updateView)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							DownloadFilesTask.this.cancel(true);
						}
					}).create();

			progressDialog.setCancelable(true);
			progressDialog.show();
		}

	}

	/**
	 * Builds the list to hand to the service. New items get a saved record, and items whose
	 * previous attempt failed, was cancelled, ran out of memory or is still marked started are
	 * reset and re-queued. Items in any other state, such as a completed download with an item
	 * type of 0, are left out.
	 */
	protected ArrayList<DownloadItem> fetchDownloads(Void... params) {
		ArrayList<DownloadItem> result = new ArrayList<DownloadItem>();
		for (BackupItem file : this.items) {
			DownloadItem download = null;
			download = this.downloadDao.getDownloadModel(this.session.getLabel(), file.sequence,
					file.name, file.shared, file.itemType);

			/* remove an existing copy before downloading the item again */
			if (file.getItemType() > 0) {
				// For item types above 0, any existing record whose checksum holds a path is
				// discarded together with that file, so the item is downloaded afresh as a new
				// record.
				if (download != null
						&& (download.getChecksum() != null)
						&& (download.getChecksum().length() > 0)) {
					/* Delete existing file from device */
					File existingDir = new File(download.getChecksum());
					existingDir.delete();
					/* Delete existing record from database */
					this.downloadDao.deleteDownload(download);
					download = null;
				}
			}

			if (download == null) {
				if (this.target == null) {
					/* If no target was given, look it up in the client database */
					ClientDatabase db = new ClientDatabase(context);
					// The client is resolved per item from the session count and category and the
					// item's sequence.
					BackupItem2 client = db.getClient(
							session.getCount(),
							session.getCategory(), file.getSequence());
					
					download = CVUtilMethods.toDownloadItem(file, session, client);
				} else {
					download = CVUtilMethods.toDownloadItem(file, session, this.target);
				}
				this.downloadDao.saveDownload(download);
				result.add(download);
			} else if (download.getStatus() == DownloadStatus.DOWNLOAD_FAILED
						|| download.getStatus() == DownloadStatus.DOWNLOAD_STARTED
						|| download.getStatus() == DownloadStatus.DOWNLOAD_CANCELLED
						|| download.getStatus() == DownloadStatus.DEVICE_MEMORY_INSUFFICIENT) {
				download.setStatus(DownloadStatus.DOWNLOAD_STARTED);
				// The item's revision is stored in the thumbnail URL field of the reused record.
				download.setThumbnailUrl(String.valueOf(file.getRevision()));
				downloadDao.updateDownload(download);
				result.add(download);
			}
		}

		return result;
	}

	@Override
	protected ArrayList<DownloadItem> doInBackground(Void... params) {
		return fetchDownloads(params);
	}

	@Override
	protected void onPostExecute(ArrayList<DownloadItem> result) {
		super.onPostExecute(result);
		if(this.showProgress && progressDialog != null){
			progressDialog.dismiss();
		}
		// The service is started only when at least one download was queued; an empty or null list
		// starts nothing.
		if (result != null && result.size() > 0) {
			Intent intent = new Intent(context.getApplicationContext(), DownloadService.class);
			intent.putExtra("list_of_downloads", result);
			intent.putExtra("download_to_share", shareAfterDownload);
			//set the show notification to true for this
			intent.putExtra("com.telnerex.mobile.edge.shownotification", true);
			/*
			* Start as a foreground service on Oreo and later devices
			* */
			if(NotificationHelper.isOreoOrLater() ){
				// On Oreo and later a background start needs startForegroundService, which obliges
				// DownloadService to call startForeground shortly after starting.
				context.startForegroundService(intent);
			} else {
				context.startService(intent);
			}
		}
	}

}
