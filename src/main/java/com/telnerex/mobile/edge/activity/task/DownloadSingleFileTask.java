/*
 * Downloads one backup item and then opens it in a viewer or sends it through a share intent.
 * doInBackground runs downloadFile, which checks free space, reuses, replaces or creates the
 * download record, and hands it to DownloadUtils with this task as the caller. It then re-reads
 * the record to get the final status, which onPostExecute acts on. When the task is cancelled,
 * onCancelled runs instead of onPostExecute and updates or removes the stored record.
 */
package com.telnerex.mobile.edge.activity.task;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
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
import com.telnerex.mobile.base.util.StorageInfo;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.util.DownloadUtils;
import com.telnerex.mobile.edge.util.ShareUtils;

import java.io.File;

/**
 * Downloads a single file, then opens or shares it.
 */
public class DownloadSingleFileTask extends
		AsyncTask<Void, Void, DownloadItem> {

	private static final String TAG = DownloadSingleFileTask.class.getSimpleName();

	private Context context;

	private BackupItem item;

	private boolean shareFile;

	private boolean trackProgress;

	private boolean showDialog;

	private com.telnerex.mobile.edge.util.DownloadUtils downloadManager;

	private AlertDialog progressDialog;

	private DownloadDatabase downloadDao;

	private DownloadItem result = null;

	private ViewOptions session;

	private boolean userCancelled = false;

	public DownloadSingleFileTask(Context ctx, BackupItem file, boolean track,
			boolean share, boolean showDialog) {
		this.context = ctx;
		this.item = file;
		this.trackProgress = track;
		this.shareFile = share;
		this.showDialog = showDialog;
		this.downloadDao = new DownloadDatabase(this.context);
		this.session = LoginHandler.getCurrentSession(this.context);
		this.downloadManager = new DownloadUtils();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (this.showDialog) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			View updateView = mInflater.inflate(R.layout.progress_dialog, null);
			TextView downloadFileNameText = (TextView) updateView
					.findViewById(R.id.downloadFileName);
			downloadFileNameText.setText(this.item.getPath());

			String title = shareFile ? context.getString(R.string.share_file_dialog_title)
					: context.getString(R.string.downloading_dialog_title);

			progressDialog = new AlertDialog.Builder(context,R.style.AppCompatAlertDialogStyle)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									DownloadSingleFileTask.this.cancel(true);
								}
							}).setTitle(title).setView(updateView)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							if(!userCancelled) {
								DownloadSingleFileTask.this.cancel(true);
							}
						}
					}).create();

			// The dialog cannot be dismissed with the back key or an outside touch, so its Cancel
			// button is the only way to stop the task from it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	protected DownloadItem downloadFile(Void... params) {

		// The space check uses the item's total byte count; if it fails, no database row is read
		// or written.
		if (new StorageInfo(this.context).hasSpaceFor(item.totalBytes)) {

			// The record is keyed by session label, sequence, name, shared flag and item type. An
			// existing copy counts as outdated when the item type is above 0, or when the item is
			// shared or checked and the stored end time is below the item's byte value. For
			// example, a shared item with end time 10 and bytes 20 is outdated, while end time 20
			// keeps the copy.
			DownloadItem download = this.downloadDao.getDownloadModel(session.getLabel(), item.sequence,
					item.name, item.shared, item.itemType);

			/* remove an outdated copy before downloading the item again */
			if (download != null && (item.getItemType() > 0 ||
					(item.isShared() || item.isChecked())	&& download.getEndTime() < item.getBytes())) {
				// Only a record whose checksum holds a path is removed; without one the old record
				// is reused as is.
				if (download.getChecksum() != null && download.getChecksum().length() > 0) {
					/* Delete existing file from device */
					File existingDir = new File(download.getChecksum());
					existingDir.delete();
					/* Delete existing record from database */
					this.downloadDao.deleteDownload(download);
					download = null;
				}
			}

			// The client is looked up even when an existing record is reused, though only new
			// records are built from it.
			ClientDatabase db = new ClientDatabase(context);
		    BackupItem2 client = db.getClient(
				session.getCount(),
				session.getCategory(), item.getSequence());

			if (download == null) {
				this.result = CVUtilMethods.toDownloadItem(this.item, session, client);
				this.downloadDao.saveDownload(this.result);
			} else {
				this.result = download;
			}

			// A completed record is returned without any transfer, so onPostExecute opens or
			// shares the existing file.
			if(this.result.getStatus() == DownloadStatus.DOWNLOAD_COMPLETE){
				return this.result;
			}
			// Paused or verified records take the large-file path; all others use the regular
			// download.
			if (this.result.isPaused() || this.result.isVerified()) {
				this.downloadManager.downloadLargeFile(this.result, this.context, this);
			} else {
				this.downloadManager.downloadFile(this.result, this.context, this);
			}
			// Re-reading picks up the status written during the download. The key comes from the
			// record's category, remote path, paused flag and retry count. A missing row leaves
			// result null, which onPostExecute reports as a failure.
			this.result = this.downloadDao.getDownloadModel(session.getLabel(),
										this.result.getCategory(), this.result.getRemotePath(),
										this.result.isPaused(), this.result.getRetryCount());

		} else {
			// This record is never saved, so the insufficient-memory status only reaches the toast
			// in onPostExecute.
			result = CVUtilMethods.toDownloadItem(this.item, session, (BackupItem2) null);
			result.setStatus(DownloadStatus.DEVICE_MEMORY_INSUFFICIENT);
		}

		return result;
	}

	@Override
	protected DownloadItem doInBackground(Void... params) {
		return downloadFile(params);
	}

	@Override
	protected void onPostExecute(DownloadItem result) {

		super.onPostExecute(result);

		if(this.showDialog){
			progressDialog.dismiss();
		}
		if(this.userCancelled) {
			return;
		}
		if (result != null) {
			// The checksum field serves as the local file path for both opening and sharing.
			if (result.getStatus() == DownloadStatus.DOWNLOAD_COMPLETE) {
				String path = result.getChecksum();
			    if(path != null){
			        Uri uri = Uri.parse(path);
		            Log.d("URI Parse", uri.toString());
		            if(!this.shareFile){
		            	// Upload capability is queried only for records that are not paused and
		            	// have a retry count of 0 or less; every other record is opened with it
		            	// set to false.
		            	if(!result.isPaused() && result.getRetryCount() <= 0){
		            	    ClientDatabase db = new ClientDatabase(context);
		            	    boolean isUploadCapable = db.isUploadCapable(result.getPageCount(), result.getCategory(), result.getBatchSize());
		            	    ShareUtils.openFile(context, path, result.getLocalPath(), true, isUploadCapable);
		            	}
                        else{
                            ShareUtils.openFile(context, path, result.getLocalPath(), true, false);
                        }
                    }
		            else{
		                // Sharing first tries an email intent for the file's type, falls back to
		                // one for any type and, if no activity handles either, shows a toast.
		                Intent i = ShareUtils
		                        .createEmailFileIntent(path, result.getLocalPath(), context);
		                try {
		                	context.startActivity(i);
		                }
		                catch(ActivityNotFoundException e){
		                	Intent any = ShareUtils
			                        .createEmailAnyTypeIntent(path, result.getLocalPath(), context);
			                try {
			                	context.startActivity(any);
			                }
			                catch(ActivityNotFoundException e2){
			                	Toast.makeText(context,
			                            R.string.no_handler_for_this_type_of_file_,
			                            Toast.LENGTH_SHORT).show();
			                }
		                }
		            }
		        }
			} else {
				if (result.getStatus() == DownloadStatus.DOWNLOAD_TOO_LARGE) {
					Toast.makeText(context,
							R.string._download_size_too_large,
							Toast.LENGTH_SHORT).show();
				} else if (result.getStatus() == DownloadStatus.DEVICE_MEMORY_INSUFFICIENT) {
					Toast.makeText(context,
							R.string.device_memory_insufficient,
							Toast.LENGTH_SHORT).show();
				} else if(result.getStatus() == DownloadStatus.DOWNLOAD_PERMISSION_NOT_AVAILABLE){
                    Toast.makeText(context, R.string.preview_download_permission_not_available,
                            Toast.LENGTH_SHORT).show();
                } else {
					Toast.makeText(context, "Download Failed !!",
							Toast.LENGTH_SHORT).show();
				}
				/* For failed downloads that were initiated in the background, remove download */
				if (result.isBackground()) {
                    // Failed downloads started in the background leave no record behind, while
                    // foreground failures keep theirs.
                    this.downloadDao.deleteDownload(result);
				}
			}
		} else {
			Toast.makeText(context, "Download Failed !!", Toast.LENGTH_SHORT)
					.show();
		}
	}
	
	@Override
    protected void onCancelled(DownloadItem result) {
        super.onCancelled(result);
        Log.d(TAG, "DownloadSingleFileTask onCancelled() is called!!");
        // The record is looked up by the item's own fields, because result may not be set when
        // cancellation interrupts downloadFile.
        DownloadItem download = this.downloadDao.getDownloadModel(session.getLabel(),
				item.getSequence(),	item.getName(),
				item.isShared(), item.getItemType());

		if(download == null) {
			return;
		}
		
		// A cancelled share discards both the record and any partial file. A cancelled open only
		// marks unfinished records as cancelled and keeps completed ones intact.
		if (this.shareFile) {
			/* Remove from database and delete file */
			downloadDao.deleteDownload(download);
			if(download.getChecksum() != null && !TextUtils.isEmpty(download.getChecksum())) {
				File file = new File(download.getChecksum());
				file.delete();
			}
		} else
		if(download.getStatus() != DownloadStatus.DOWNLOAD_COMPLETE) {
			download.setStatus(DownloadStatus.DOWNLOAD_CANCELLED);
			downloadDao.updateDownload(download);
		}
    }
}
