package com.telnerex.mobile.edge.activity.task;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.database.UploadDatabaseHandler;
import com.telnerex.mobile.base.model.UploadTask;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.DisplayFormatter;
import com.telnerex.mobile.base.util.NotificationHelper;
import com.telnerex.mobile.edge.TelnerexEdgeApplication;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.upload.AutoUploadPreferences;
import com.telnerex.mobile.edge.event.NewUploadTasksEvent;
import com.telnerex.mobile.edge.service.UploadServiceUsedForAutoUpload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Re-queues auto uploads that failed or hit the quota, then scans the media store for photos (and
 * videos, when enabled) added since the last stored scan time. Returns the upload tasks that are
 * newly ready.
 */
public class FetchLatestMediaTask extends AsyncTask<Void, Void, List<UploadTask>> {

    private static Logger logger = LoggerFactory.getLogger(FetchLatestMediaTask.class);

    private boolean includeVideos = false;
    private Context context;
    private int dataColumnIndex;
    private boolean fetching = false;
    private boolean cancelled = false;
    private long scanStartSeconds = 0; //this value will contain the time when we started retrieving the new media
    private boolean scanFailed = false;

    @Inject
    EventBus eventBus;

    private ViewOptions session;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    UploadDatabaseHandler database;

    public FetchLatestMediaTask(Context context) {
        this.context = context;
        ((TelnerexEdgeApplication) context.getApplicationContext()).getAppComponent().inject(this);
        this.session = LoginHandler.getCurrentSession(context);
        // The file name depends on the session label and category, so each session keeps its own
        // scan times. PhotoDeleteTask builds the same name and writes to the same file.
        String tableName = "edge_preferences" + session.getLabel() + session.getCategory();
        prefs = context.getSharedPreferences(tableName, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        database = new UploadDatabaseHandler(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected List<UploadTask> doInBackground(Void... params) {
        List<UploadTask> newModels = new ArrayList<>();

        // This flag lives on this instance only. It does not stop a second task instance from
        // scanning at the same time. The "fetch_running" preference is the shared marker, and the
        // finally block always clears it.
        if (this.fetching) {
            return newModels;
        }
        logger.debug("Scanning the media library to find new images/videos");
        this.fetching = true;
        prefsEditor.putBoolean("fetch_running", true);
        prefsEditor.commit();
        // Kept in seconds because MediaStore DATE_ADDED is in seconds. It is taken before the
        // queries, so media added during the scan still satisfies "date_added > start" next time.
        // insertIfAbsent keeps that media from being queued twice.
        this.scanStartSeconds = System.currentTimeMillis()/1000;

        Cursor cursor = null;
        try {

            // When the setting is missing, only photos are handled. Videos are added only when the
            // value matches the photos-and-videos option, ignoring case.
            String autoUploadContent = prefs.getString("upload_content_settings", context.getString(R.string.pref_auto_upload_photos));
            if (autoUploadContent.equalsIgnoreCase(context.getString(R.string.pref_auto_upload_photos_videos))) {
                this.includeVideos = true;
            }

            // Fetching failed uploads.
            List<UploadTask> failedAutoUploadTasks = new ArrayList<>();
            List<UploadTask> failedUploads = database.getCancelledUploads(session.getLabel(), true, UploadTask.UploadStatus.UPLOAD_FAILED, session.getCategory());
            if (failedUploads != null) {
                failedAutoUploadTasks.addAll(failedUploads);
            }

            // Fetching uploads that stopped because the quota was exceeded.
            List<UploadTask> quotaExceededUploadTasks = database.getCancelledUploads(session.getLabel(), true, UploadTask.UploadStatus.QUOTA_EXCEEDED, session.getCategory());
            if (quotaExceededUploadTasks != null) {
                failedAutoUploadTasks.addAll(quotaExceededUploadTasks);
            }

            logger.debug("The number of failed uploads whose status is being set to 'ready to upload' is - " + failedAutoUploadTasks.size());

            // Processing failed/cancelled(due to quota exceeded) items to add to upload queue.
            for (UploadTask failedUpload : failedAutoUploadTasks) {
                UploadTask model = failedUpload;
                // Skipped videos are not updated, so they keep their failed or quota status until
                // videos are enabled.
                if (!includeVideos && model.getMediaType().equals(UploadTask.MediaType.VIDEO)) {
                    continue;
                }
                model.setStatus(UploadTask.UploadStatus.READY_TO_UPLOAD);
                model.setCreatedAt(System.currentTimeMillis());
                database.updateUpload(model);

                newModels.add(model);
            }

            // Now fetching media added since the last scan. Condition date_added > last scan time.
            long lastAddedPhotoImagesTime = prefs.getLong("last_photo_upload_time", 0);
            long lastAddedVideoImagesTime = prefs.getLong("last_video_upload_time", 0);

            logger.debug(" The last uploaded timestamp is - " + lastAddedPhotoImagesTime);

            String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE};

            // content:// style URI for the "primary" external storage volume
            Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String selection = MediaStore.Images.Media.DATE_ADDED + " > ?";
            // If the query returns null or the column is missing, the exception is caught below,
            // scanFailed is set and the stored times are left as they were.
            cursor = context.getContentResolver().query(imagesUri, projection, selection, new String[] {String.valueOf(lastAddedPhotoImagesTime)}, MediaStore.Images.Media.DATE_ADDED + " DESC");
            dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.getCount() > 0) {
                logger.debug(" The number of photos found on external uri - " + cursor.getCount());
                // The do-while reads the row before moving, so the cursor has to be placed on the
                // first row first. The count check keeps an empty result from reading a row.
                cursor.moveToFirst();
                do {
                    String filepath = cursor.getString(dataColumnIndex);
                    if (isUploadFolder(filepath)) {
                         UploadTask task = toPickedFolder(CVUtilMethods.createUploadTaskFromPath(session.getCategory(), 0, "", 0, filepath, "",
                             0, session.getLabel(), session.getCount(), true, UploadTask.MediaType.IMAGE, false,
                             0, ""));
                        // Dedupes on session label, file name, category and the auto flag. A file
                        // already known from an earlier scan is skipped.
                        if (insertIfAbsent(task)) {
                            newModels.add(task);
                        }
                    }
                 } while (cursor.moveToNext());
            }
            cursor.close();

            logger.debug(" Auto upload content includes videos  - "+this.includeVideos);

            if (includeVideos) {

                String[] videoProjection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME};

                Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                String videoSelection = MediaStore.Video.Media.DATE_ADDED + " > ?";

                cursor = context.getContentResolver().query(videoUri, videoProjection, videoSelection, new String[]{String.valueOf(lastAddedVideoImagesTime)}, MediaStore.Video.Media.DATE_ADDED + " DESC");
                dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);

                if (cursor.getCount() > 0) {
                    logger.debug(" The number of videos found on external uri - " + cursor.getCount());
                    cursor.moveToFirst();
                    do {
                        String filepath = cursor.getString(dataColumnIndex);
                        if (isUploadFolder(filepath)) {
                            UploadTask uploadTask = toPickedFolder(CVUtilMethods.createUploadTaskFromPath(session.getCategory(), 0, "", 0, filepath,
                                "", 0, session.getLabel(), session.getCount(), true,
                                UploadTask.MediaType.VIDEO, false, 0, ""));
                            if (insertIfAbsent(uploadTask)) {
                                newModels.add(uploadTask);
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
            // When videos are off, this closes the image cursor a second time.
            cursor.close();
        } catch (Exception e) {
            // Anything already re-queued or inserted stays in the database. The partial list is
            // still returned.
            scanFailed = true;

        }

        finally {
            if (cursor != null) {
                cursor.close();
            }
            //if the scan completed, store its start time in preferences so that the next scan only picks up newer media.
            //If it failed, the last timestamp is kept so that all missed media is processed again next time.
            if (!scanFailed) {
                prefsEditor.putLong("last_photo_upload_time", this.scanStartSeconds);
                if (includeVideos) {
                    // The video time advances only when videos were scanned. Turning videos on
                    // later then picks up every video since the last video scan, or all videos if
                    // there was none.
                    prefsEditor.putLong("last_video_upload_time", this.scanStartSeconds);
                }
            }
            prefsEditor.putBoolean("fetch_running", false);
            prefsEditor.commit();
            this.fetching = false;
        }
        return newModels;
    }

    /**
     * On completion of async task execution, notify listeners if there are items to upload and also start the upload service to show load indicator.
     * @param modelList New upload tasks created for the new items found.
     */
    @Override
    protected void onPostExecute(List<UploadTask> modelList) {

        super.onPostExecute(modelList);
        // The event is posted only when there are new tasks. The service below is started even
        // when the list is empty.
        if (modelList != null && modelList.size() > 0) {
            eventBus.post(new NewUploadTasksEvent());
        }

        // Start upload service, so that a notification window will be shown regarding task in the progress.
        Intent serviceIntent = new Intent(context.getApplicationContext(), UploadServiceUsedForAutoUpload.class);
        serviceIntent.putExtra("com.telnerex.mobile.edge.shownotificationforupload", true);

        // From Android 8.0, starting a service from the background needs startForegroundService.
        // The service must then call startForeground soon, or the system stops it.
        if (NotificationHelper.isOreoOrLater()) {
            context.getApplicationContext().startForegroundService(serviceIntent);
        } else {
            context.getApplicationContext().startService(serviceIntent);
        }
    }

    /**
     * Returns true if given filepath contains either DCIM or Download or Pictures or not
     * @param filepath filepath of a photo/video
     * @return returns true/false
     */
    private boolean isUploadFolder(String filepath) {
        if (filepath == null) {
            return false;
        }

        // This is a substring match anywhere in the lowercased path. For example,
        // "/sdcard/MyDownloads/a.jpg" matches "download", and so does a file whose own name
        // contains "pictures".
        if ( filepath.toLowerCase(Locale.getDefault()).contains("dcim") || filepath.toLowerCase(Locale.getDefault()).contains("download")
            || filepath.toLowerCase(Locale.getDefault()).contains("pictures")) {
            return true;
        }
        return false;
    }

    /**
     * Points a new task at the auto-upload folder the user picked, in a month-year subfolder
     * (e.g. "Apr-2025", from the file's time) when auto_upload_month_year_folder is set.
     */
    private UploadTask toPickedFolder(UploadTask task) {
        AutoUploadPreferences.getInstance(context).applySettings(task);
        if (prefs.getBoolean("auto_upload_month_year_folder", false)) {
            task.setErrorMessage(task.getErrorMessage() + "\\" + DisplayFormatter.getInstance().formatMonthYear(task.getModifiedAt() * 1000));
        }
        return task;
    }

    /**
     * If there is an existing entry for the uploadtask, then it will not be inserted into the database.
     * @param task  upload task to add as new item
     * @return return true if upload task is added as new item
     */
    private boolean insertIfAbsent(UploadTask task) {
        boolean newItemAdded = false;
        // Only auto-upload entries for this session label and category count as existing. A manual
        // upload of the same file does not block insertion.
        if (database.getUploadModelByAutoFlag(session.getLabel(), task.getFileName(), session.getCategory(), true) == null) {
            database.insertUpload(task);
            newItemAdded = true;
        }
        return newItemAdded;
    }


}
