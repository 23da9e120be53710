/*
 * A sync service that keeps a repeating alarm aimed at CVStartServiceReceiver, which starts it
 * again. Each start puts it in the foreground. For an active session, it retries failed uploads
 * and downloads when the desired network is available, then checks storage for the
 * auto-upload-to-drive case. Uploads are collected on an AsyncTask and handed to
 * UploadServiceUsedForAutoUpload. Downloads are reset in the database on the calling thread and
 * passed to DownloadService in the intent. START_STICKY asks the system to recreate the service
 * after it is killed.
 */
package com.telnerex.mobile.edge.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.telnerex.mobile.base.database.DownloadDatabase;
import com.telnerex.mobile.base.database.UploadDatabaseHandler;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.model.DownloadItem;
import com.telnerex.mobile.base.model.UploadTask;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.NotificationHelper;
import com.telnerex.mobile.base.util.StorageInfo;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.AutoUploadManager;
import com.telnerex.mobile.edge.activity.task.PhotoDeleteTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CVService extends Service {

    /**
     * Returned by onBind to every bound client; LocalBinder adds no methods.
     */
    private final IBinder binder = new LocalBinder();
    private BroadcastReceiver receiver;

    private Logger logger;
    StringBuilder buffer = new StringBuilder();

    @Override
    public void onCreate() {
        super.onCreate();
        // Android calls onCreate before onStartCommand, so the logger is set before the helpers
        // use it.
        logger = LoggerFactory.getLogger(CVService.class);

        // Create new AlarmManager instance with the service
        AlarmManager alarmManager = (AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE);

        Intent receiverIntent = new Intent(getApplicationContext(), CVStartServiceReceiver.class);

        // Request code 0 with FLAG_CANCEL_CURRENT replaces the PendingIntent made by any earlier
        // creation of this service.
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(),0,receiverIntent,PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar calendar = Calendar.getInstance();

        calendar.add(Calendar.SECOND, 0);
        // RTC_WAKEUP wakes the device. The first broadcast is due now and repeats at inexact
        // fifteen-minute intervals that the system may shift.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES,pi);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "telnerex_edge_notification_channel")
                .setContentTitle(getResources().getString(R.string.sync_in_progress))
                .setSmallIcon(R.drawable.to_hide)
                .setPriority(3)
                .build();
        // On Android 8 and later this must follow a startForegroundService call promptly.
        startForeground(55,notification);

        logger.debug("Service Started.");

        ViewOptions viewOptions = LoginHandler.getCurrentSession(this);
        // Work runs only for a session that exists, has a nonzero timestamp and a non-empty color,
        // and is active; otherwise the service just stays in the foreground.
        if (viewOptions != null && viewOptions.getTimestamp() != 0
                && viewOptions.getColor().length() > 0 && viewOptions.isActive()) {
            SharedPreferences prefs = getSharedPreferences("edge_preferences" + viewOptions.getLabel() + viewOptions.getCategory(), Context.MODE_PRIVATE);
            // The retries need the network chosen in preferences; the storage check below runs
            // either way.
            if (AutoUploadManager.getInstance().isDesiredNetworkAvailable(getApplicationContext(), prefs)) {
                // Uploads are handed to an AsyncTask, while downloads are processed synchronously
                // here before the storage check.
                retryFailedUploads(this);
                retryFailedDownloads(this);
            }
            checkStorageAndScan(this, viewOptions);
        }
        return START_STICKY;
    }

    /**
     * Runs only when auto upload is on, a client name is set and uploads go to the drive. The
     * 'device_since_recovered_memory' flag, true by default, gates deletion. While it is true and
     * storage is low, PhotoDeleteTask is launched. While it is false, it is set back to true once
     * storage is no longer low. This class never sets it to false.
     */
    private void checkStorageAndScan(Context context, ViewOptions viewOptions) {
        // check if the user has enabled the auto upload feature or not
        SharedPreferences prefs = context.getSharedPreferences("edge_preferences" + viewOptions.getLabel() + viewOptions.getCategory(), Context.MODE_PRIVATE);
        String isAutoUploadOn = prefs.getString("auto_upload_on_off", getString(R.string.pref_auto_upload_off));
        String clientName = prefs.getString("auto_upload_Client_name", null);
        boolean isAutoUploadToMediaShare = prefs.getBoolean("is_auto_upload_to_edge_drive", false);

        if (isAutoUploadOn.equalsIgnoreCase(getString(R.string.pref_auto_upload_on))
                && !CVUtilMethods.isEmptyText(clientName) && isAutoUploadToMediaShare) {
            boolean recoveredSpace = prefs.getBoolean("device_since_recovered_memory", true);
            StorageInfo storageInfo = new StorageInfo(context);
            if(recoveredSpace) {
                /*
                If Low memory, run Photo delete task to check to make sure all media has
                been uploaded.
                 */
                if(storageInfo.isLowStorage()) {
                    logger.debug("Device storage is 90% full, checking to see if there are any photos/videos that can be deleted.");
                    PhotoDeleteTask task = new PhotoDeleteTask(this, true);
                    task.execute();
                }
            } else {
                // storage is no longer low - mark it as recovered
                if(storageInfo.isNotLowStorage()) {
                    logger.debug("Available device storage is greater than 10% of total storage. Setting 'storage increased' shared preference to true ");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("device_since_recovered_memory", true);
                    // commit writes synchronously, so the flag is stored before the next run reads
                    // it.
                    editor.commit();
                }
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

    }

    private void retryFailedUploads(Context context) {
        try {
            // Only creating and starting the task are covered; an exception inside doInBackground
            // runs on another thread and is not caught here.
            RetryFailedUploadsTask task = new RetryFailedUploadsTask(context);
            task.execute();
        } catch (Exception e) {
            logger.error("Exception while trying to upload failed files" + e.getMessage());
        }
    }

    private void retryFailedDownloads(Context context) {
        // A null session skips all work and starts no service.
        ViewOptions viewOptions = LoginHandler.getCurrentSession(context);

        ArrayList<DownloadItem> downloads = new ArrayList<>();
        if (viewOptions != null) {
            DownloadDatabase downloadHandler = new DownloadDatabase(context);
            Map<String, List<DownloadItem>> groupsForOperation = downloadHandler.getAllDownloads(viewOptions.getLabel());
            for (String group : groupsForOperation.keySet()) {
                List<DownloadItem> initialDownloadList = groupsForOperation.get(group);
                for (DownloadItem downloadTask : initialDownloadList) {
                    // Visible items that failed are dropped: the file at the path held in the
                    // checksum field is deleted along with the database row, so they are not
                    // retried.
                    if (downloadTask.isVisible()) {
                        if (downloadTask.getStatus() == DownloadItem.DownloadStatus.DOWNLOAD_FAILED) {
                            File cacheFile = new File(downloadTask.getChecksum());
                            cacheFile.delete();
                            downloadHandler.deleteDownload(downloadTask);
                        }
                    } else {
                        // Items without permission are left unchanged.
                        if (downloadTask.getStatus() == DownloadItem.DownloadStatus.DOWNLOAD_PERMISSION_NOT_AVAILABLE) {
                            continue;
                        }
                        if (downloadTask.getStatus() == DownloadItem.DownloadStatus.DOWNLOAD_FAILED ||
                                downloadTask.getStatus() == DownloadItem.DownloadStatus.DOWNLOAD_STARTED) {
                            if (downloadTask.getStatus() == DownloadItem.DownloadStatus.DOWNLOAD_FAILED) {
                                // The progress field serves as the attempt counter for failed
                                // items. When it equals 3, the item is removed; otherwise it is
                                // incremented (1 becomes 2) and the item is queued again.
                                int currentAttemptNumber = downloadTask.getProgress();
                                if (currentAttemptNumber == 3) {
                                    File cacheFile = new File(downloadTask.getChecksum());
                                    cacheFile.delete();
                                    logger.debug("No. of attempts reached maximum - " + downloadTask.getLocalPath());
                                    downloadHandler.deleteDownload(downloadTask);
                                    continue;
                                }
                                downloadTask.setProgress(currentAttemptNumber + 1);
                                // Both retry paths reset sequence to 0, mark the item started and
                                // save the row before queuing it.
                                downloadTask.setSequence(0);
                                downloadTask.setStatus(DownloadItem.DownloadStatus.DOWNLOAD_STARTED);
                                downloadHandler.updateDownload(downloadTask);
                                downloads.add(downloadTask);
                            } else {
                                // Items already marked started are queued again without changing
                                // the attempt count.
                                downloadTask.setSequence(0);
                                downloadTask.setStatus(DownloadItem.DownloadStatus.DOWNLOAD_STARTED);
                                downloadHandler.updateDownload(downloadTask);
                                downloads.add(downloadTask);
                            }
                        }
                    }
                }
            }
            if (downloads.size() > 0) {
                Intent serviceIntent = new Intent(getApplicationContext(), DownloadService.class);
                // The ArrayList goes in as a Serializable extra, so each DownloadItem in it must
                // be serializable too.
                serviceIntent.putExtra("list_of_downloads", downloads);
                serviceIntent.putExtra("download_to_share", false);
                serviceIntent.putExtra("com.telnerex.mobile.edge.shownotification", false);

                // From Android 8, a background start must use startForegroundService; older
                // versions use startService.
                if (NotificationHelper.isOreoOrLater()) {
                    getApplicationContext().startForegroundService(serviceIntent);
                } else {
                    getApplicationContext().startService(serviceIntent);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // Binder returned to clients bound to this service.
    public class LocalBinder extends Binder {
    }


    /**
     * Scans the upload database on a background thread; onPostExecute then runs on the main thread
     * with the result.
     */
    class RetryFailedUploadsTask extends AsyncTask<Void, Void, List<UploadTask>> {
        Context context;

        public RetryFailedUploadsTask(Context context) {
            this.context = context;
        }

        /**
         * Fetches failed uploads for the session. Each one that is still failed or ready and whose
         * file exists is marked started and saved; one whose file is gone is deleted from the
         * database. Only the marked tasks are returned.
         */
        protected List<UploadTask> collectUploadable(Void... unused) {
            ViewOptions viewOptions = LoginHandler.getCurrentSession(context);
            UploadDatabaseHandler uploadHandler = new UploadDatabaseHandler(context);
            List<UploadTask> uploadTasks = new ArrayList<>();
            List<UploadTask> failedUploads = uploadHandler.getCancelledUploads(viewOptions.getLabel(), false, UploadTask.UploadStatus.UPLOAD_FAILED, viewOptions.getCategory());
            if (failedUploads != null) {
                for (UploadTask taskToRetry : failedUploads) {
                    if (taskToRetry.getStatus() == UploadTask.UploadStatus.UPLOAD_FAILED ||
                            taskToRetry.getStatus() == UploadTask.UploadStatus.READY_TO_UPLOAD) {
                        // The file may have been removed from local storage since it was queued.
                        File statFile = new File(taskToRetry.getFileName());
                        if (statFile.exists()) {
                            taskToRetry.setStatus(UploadTask.UploadStatus.UPLOAD_STARTED);
                            uploadHandler.updateUpload(taskToRetry);
                            uploadTasks.add(taskToRetry);
                        } else {
                            uploadHandler.deleteUpload(taskToRetry);
                        }
                    }
                }
            }
            return uploadTasks;
        }

        @Override
        protected List<UploadTask> doInBackground(Void... unused) {
            return collectUploadable(unused);
        }

        protected void startUploadService(List<UploadTask> uploadTasks) {
            super.onPostExecute(uploadTasks);
            // Nothing starts for a null or empty list. The intent carries only the notification
            // flag set to false; the tasks themselves are not passed and were already saved as
            // started in collectUploadable.
            if (uploadTasks != null && uploadTasks.size() > 0) {
                Intent serviceIntent = new Intent(getApplicationContext(), UploadServiceUsedForAutoUpload.class);
                serviceIntent.putExtra("com.telnerex.mobile.edge.shownotificationforupload", false);

                if (NotificationHelper.isOreoOrLater()) {
                    getApplicationContext().startForegroundService(serviceIntent);
                } else {
                    getApplicationContext().startService(serviceIntent);
                }
            }
        }

        @Override
        protected void onPostExecute(List<UploadTask> uploadTasks) {
            startUploadService(uploadTasks);
        }
    }

}
