/*
 * Watches one directory through Android's FileObserver, copies each written, modified or moved
 * file onto the destination file, and, when auto-upload is on, sends the copy to an upload
 * service. onEvent turns event bits into copyFile calls and asks the shared FileSyncManager to
 * stop this watch once the directory is gone. copyFile compares MD5 hashes, so an unchanged file
 * is neither copied nor uploaded again. It then finds the download record for the destination path
 * and either stores a new upload or restarts the stored one before starting the service.
 */
package com.telnerex.mobile.edge.autoupload;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.util.Log;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.database.DownloadDatabase;
import com.telnerex.mobile.base.database.UploadDatabaseHandler;
import com.telnerex.mobile.base.model.DownloadItem;
import com.telnerex.mobile.base.model.UploadTask;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.AppConstants;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.NotificationHelper;
import com.telnerex.mobile.edge.service.UploadServiceUsedForAutoUpload;
import com.telnerex.mobile.edge.util.ShareUtils;

import java.io.File;
import java.io.IOException;

public class FileSyncObserver extends FileObserver {

    /**
     * This is the shared manager; its unwatch removes this observer from the manager's map and
     * stops it.
     */
    FileSyncManager manager = FileSyncManager.getInstance ();

    private final Context context;

    private final String destPath;

    private final String srcPath;


    /**
     * path is the watched directory, joined with each event's file name; destPath is used as the
     * single destination file for every event.
     */
    public FileSyncObserver(Context context, String destPath, String path) {
        super(path);
        this.context = context;
        this.destPath = destPath;
        this.srcPath = path;
    }

    public void onEvent(int event, String path) {
        // Events that only read the file are ignored
        if ((event & FileObserver.ACCESS) == 0 && (event & FileObserver.CLOSE_NOWRITE) == 0) {

            // A mask can carry several bits; if it held both CLOSE_WRITE and MODIFY, the second
            // copyFile would find equal hashes after the first copy and do nothing.
            if ((event & FileObserver.CLOSE_WRITE) != 0) {
                try {
                    copyFile(new File(srcPath + "/" + path), new File(destPath));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A DELETE inside a directory that still exists keeps the watch; the watch ends only
            // when srcPath itself is gone.
            if ((event & FileObserver.DELETE) != 0 && !new File(srcPath).exists()) {
                manager.unwatch(srcPath);
            }
            if ((event & FileObserver.DELETE_SELF) != 0) {
                manager.unwatch(srcPath);
            }
            if ((event & FileObserver.MODIFY) != 0) {
                try {
                    copyFile(new File(srcPath + "/" + path), new File(destPath));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if ((event & FileObserver.MOVED_TO) != 0) {
                try {
                    copyFile(new File(srcPath + "/" + path), new File(destPath));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // MOVED_FROM copies only if a file of that name is still present in srcPath.
            if ((event & FileObserver.MOVED_FROM) != 0 && new File(srcPath + "/" + path).exists()) {
                try {
                    copyFile(new File(srcPath + "/" + path), new File(destPath));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Synchronized on this observer, so the copies and upload records from one observer's events
     * run one at a time.
     */
    private synchronized void copyFile(File src, File dst) throws IOException {


        Log.d("CVObserver", "src is - " + src);
        Log.d("CVObserver", "dst is - " + dst);

        String srcHashCode = CVUtilMethods.md5OfFile(src);
        String destHashCode = CVUtilMethods.md5OfFile(dst);
        if(!srcHashCode.equalsIgnoreCase(destHashCode)) {
            ShareUtils.copyFile(src, dst);

            if(context != null && AppConstants.AUTO_UPLOAD_ENABLED) {
                Intent intent = new Intent(context.getApplicationContext(), UploadServiceUsedForAutoUpload.class);
                ViewOptions session = LoginHandler.getCurrentSession(context);
                final DownloadDatabase downloadDatabase = new DownloadDatabase(CVUtilMethods.appContext);
                // The download record is found by session label and the destination's absolute
                // path; its uri, category and remote path then select the stored upload.
                DownloadItem downloadItem = downloadDatabase.getDownloadModelFromLocalPath(session.getLabel(), dst.getAbsolutePath());

                UploadDatabaseHandler uploadDatabase = new UploadDatabaseHandler(CVUtilMethods.appContext);
                // A stored upload that has progress is restarted; otherwise a new one is stored

                UploadTask uploadTask = uploadDatabase.getUploadModelByPath(downloadItem.getUri(), downloadItem.getCategory(), downloadItem.getRemotePath(), session.getCategory());
                if(uploadTask.getProgress() == 0) {
                    uploadTask =  CVUtilMethods.toUploadTask(downloadItem, session.getCategory());
                    uploadDatabase.insertUpload(uploadTask);
                } else {
                    uploadTask.setStatus(UploadTask.UploadStatus.UPLOAD_STARTED);
                    uploadDatabase.updateUpload(uploadTask);
                }
                // These are set after the database write above, so they reach the service through
                // the intent.
                uploadTask.setLocalPath(dst.getAbsolutePath());
                uploadTask.setCreatedAt(System.currentTimeMillis());


                intent.putExtra("UPLOAD_OBJECT", uploadTask);
                intent.putExtra("com.telnerex.mobile.edge.shownotification", false);
                // Oreo and later need startForegroundService to start a service from the
                // background.
                if(NotificationHelper.isOreoOrLater()) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }

            }
        }
    }
}
