/*
 * Sends the signed-in session's queued upload rows to the server one file at a time, in chunks of
 * up to 1 MiB, keeping each row's status and resume offset in the upload database. Each
 * onStartCommand queues one pass on a single-thread executor. In a pass, uploadQueued picks rows,
 * upload sets up and records one file, send loops over chunks, and sendChunk makes one HTTP POST
 * and parses the XML reply. Static fields let other code see whether the service runs and which
 * file is being sent, and cancelUpload flags that file. finishPass of the latest start posts a
 * summary notification and stops the service.
 */
package com.telnerex.mobile.edge.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.database.UploadDatabaseHandler;
import com.telnerex.mobile.base.model.UploadTask;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.IpAddressStore;
import com.telnerex.mobile.base.util.NotificationHelper;
import com.telnerex.mobile.base.util.RequestBuilder;
import com.telnerex.mobile.edge.LoginActivity;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.TelnerexEdgeApplication;
import com.telnerex.mobile.edge.data.CodeLabel;
import com.telnerex.mobile.edge.data.UserSelection;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.greenrobot.eventbus.EventBus;

/**
 * Sends the queued uploads (rows of the uploadlist table) one at a time, in chunks, to
 * POST RestServlet/drive/file/upload, resuming each from its upload_offset. Each start queues one
 * pass over the table on a single worker thread; the service stops when a pass finds nothing left.
 */
public class UploadServiceUsedForAutoUpload extends Service {

    private static final String TAG = "UploadService";
    /**
     * One id is used for the start, progress and summary notifications, so each notify replaces
     * the one before.
     */
    private static final int NOTIFICATION_ID = 1231246;
    /**
     * 1,048,576 bytes. The buffer is made once per file at this size, and no request carries more.
     */
    private static final int CHUNK_SIZE = 1024 * 1024;
    /** Server error codes of the upload call. */
    private static final int ERROR_OFFSET_MISMATCH = 3033;
    private static final int ERROR_QUOTA_EXCEEDED = 3040;
    private static final int ERROR_EXTENSION_NOT_ALLOWED = 3041;

    /** Set once a user has signed in. */
    public static boolean uploadAllowed = false;

    /**
     * True from onCreate to onDestroy. It is volatile because isRunning can be read from any
     * thread.
     */
    private static volatile boolean running;
    /**
     * Set by the worker while a file is being sent. It is cleared once that file's row is written,
     * when the first row update fails, and in onDestroy.
     */
    private static volatile UploadTask currentUpload;
    /** Set by cancelUpload for the file being sent; the worker stops after the current chunk. */
    private static volatile boolean cancelRequested;
    /**
     * Static so that the static cancelUpload can write rows. It stays null until the first
     * onCreate.
     */
    private static UploadDatabaseHandler database;

    @Inject
    EventBus eventBus;

    /**
     * One thread means passes run one after another in start order, which finishPass depends on.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Only ever switched on, so once any start asks for notifications they stay on for the life of
     * this instance.
     */
    private volatile boolean showNotification;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread in finishPass.
     */
    private volatile int lastStartId;
    /**
     * Touched only on the worker thread. They add up over passes until finishPass of the latest
     * start resets them.
     */
    private int uploadedCount, failedCount;

    public static boolean isRunning() {
        return running;
    }

    /** The upload being sent now, or null. */
    public static UploadTask getCurrentUpload() {
        return currentUpload;
    }

    /** Marks the upload cancelled; the service leaves a cancelled row alone. */
    public static void cancelUpload(UploadTask task) {
        // Only the file now being sent gets the stop flag. A null currentUpload never matches, and
        // other rows just get the cancelled status.
        if (task.equals(currentUpload)) {
            cancelRequested = true;
        }
        task.setStatus(UploadTask.UploadStatus.UPLOAD_CANCELLED);
        // Before the service was ever created, only the in-memory task changes.
        if (database != null) {
            database.updateUpload(task);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ((TelnerexEdgeApplication) getApplication()).getAppComponent().inject(this);
        database = new UploadDatabaseHandler(this);
        running = true;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent openIntent = new Intent(getApplicationContext(), LoginActivity.class);
        openIntent.putExtra("OPEN_UPLOAD_FRAGMENT", true);
        // This builder is reused for every notification, so title, text and progress set earlier
        // carry over until set again.
        notificationBuilder = new NotificationCompat.Builder(this, "telnerex_edge_notification_channel")
                .setSmallIcon(R.drawable.ic_notif_white)
                .setContentTitle(getString(R.string.uploading_to_edge))
                .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 111112, openIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent, or one without the extra, leaves the earlier choice unchanged.
        if (intent != null && intent.getBooleanExtra("com.telnerex.mobile.edge.shownotificationforupload", false)) {
            showNotification = true;
        }
        lastStartId = startId;
        // A service started with startForegroundService must call startForeground soon.
        if (NotificationHelper.isOreoOrLater()) {
            // With notifications on, the upload notification itself is the foreground one;
            // otherwise a generic sync notification from NotificationHelper is used.
            Notification notification = showNotification ? notificationBuilder.build() : NotificationHelper.createSyncNotification(this);
            startForeground(NOTIFICATION_ID, notification);
        }
        // The pass runs off the main thread, so onStartCommand returns at once.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                uploadQueued();
                finishPass(startId);
            }
        });
        // The system does not recreate the service after killing it. Offsets saved in the rows let
        // a later start resume.
        return START_NOT_STICKY;
    }

    /** Sends the signed-in user's queued rows until none is left. */
    private void uploadQueued() {
        ViewOptions session = LoginHandler.getCurrentSession(this);
        // With no session nothing is sent, but finishPass still runs for this start.
        if (session == null) {
            return;
        }
        UploadTask task;
        // The database is asked again after each file. The loop ends when it returns null or when
        // upload reports that a row could not be updated.
        while ((task = database.getNextUploadModelToUpload(session.getLabel(), session.getCategory())) != null) {
            if (!upload(task, session)) {
                // the row could not be written back: stop rather than pick it again
                break;
            }
        }
    }

    /** Sends one file and writes its outcome; false when its row was not found to update. */
    private boolean upload(UploadTask task, ViewOptions session) {
        currentUpload = task;
        // Cleared per file, so a cancel aimed at an earlier file cannot stop this one.
        cancelRequested = false;
        File file = new File(task.getFileName());
        UploadTask.UploadStatus status;
        // A missing file gets no request, yet it is still counted as failed and its row written.
        if (!file.isFile()) {
            status = UploadTask.UploadStatus.FILE_DELETED;
        } else {
            task.setSize(file.length());
            task.setStatus(UploadTask.UploadStatus.UPLOAD_STARTED);
            // If no row was updated the file is not sent, and false stops the whole pass.
            if (database.updateUpload(task) == 0) {
                currentUpload = null;
                return false;
            }
            eventBus.post(new UserSelection(task, true));
            // The height field holds the percent sent (see send), so 0 is posted before the first
            // chunk.
            task.setHeight(0);
            eventBus.post(new UserSelection(task, false));
            if (showNotification) {
                int left = database.countReadyToUpload(session.getLabel(), true, session.getCategory());
                notificationBuilder.setContentTitle(getString(R.string.uploading_to_edge))
                        .setContentText(task.getRemotePath() + " - " + left + getString(R.string._file_s_left_to_upload))
                        .setProgress(100, 0, false);
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            }
            status = send(task, file, session);
        }
        // Completed files add to uploadedCount. Cancelled ones count nowhere. Every other outcome,
        // including a deleted file, quota or extension refusal, adds to failedCount and raises the
        // row's bitrate value by one.
        if (status == UploadTask.UploadStatus.UPLOAD_COMPLETE) {
            uploadedCount++;
        } else if (status != UploadTask.UploadStatus.UPLOAD_CANCELLED) {
            failedCount++;
            task.setBitrate(task.getBitrate() + 1);
        }
        task.setStatus(status);
        int updated = database.updateUpload(task);
        currentUpload = null;
        eventBus.post(new UserSelection(task, true));
        if (status == UploadTask.UploadStatus.UPLOAD_COMPLETE) {
            // the browser showing that folder of that client reloads it
            eventBus.post(new CodeLabel(task.getProgress(), task.getErrorMessage()));
        }
        // False only when this final write touched no row.
        return updated > 0;
    }

    /**
     * Sends the file from the offset the row holds (bytes the server already has), one chunk per
     * request, saving the offset after each chunk so that a retry or resume goes on from there.
     */
    private UploadTask.UploadStatus send(UploadTask task, File file, ViewOptions session) {
        long size = file.length();
        // The row's error code field holds the resume offset. A value past the current file size,
        // say 5,000 for a file now 3,000 bytes, restarts at 0.
        long offset = task.getErrorCode() <= size ? task.getErrorCode() : 0;
        byte[] buffer = new byte[CHUNK_SIZE];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            do {
                // Checked only before each chunk, so a chunk already in flight still completes.
                if (cancelRequested) {
                    return UploadTask.UploadStatus.UPLOAD_CANCELLED;
                }
                // For a 2,621,440-byte file at offset 2,097,152 this gives 524,288. An empty file
                // gives 0, and one empty request is still sent.
                int length = (int) Math.min(CHUNK_SIZE, size - offset);
                in.seek(offset);
                in.readFully(buffer, 0, length);
                Element reply = sendChunk(task, file.getName(), offset, size, buffer, length, session);
                if (reply == null) {
                    return UploadTask.UploadStatus.UPLOAD_FAILED;
                }
                // Code 0 and the offset-mismatch code fall through to the offset handling below.
                // Quota and extension codes get their own statuses, and any other code fails the
                // file.
                int errorCode = CVUtilMethods.getXmlInt(reply, "@errorCode");
                if (errorCode == ERROR_QUOTA_EXCEEDED) {
                    return UploadTask.UploadStatus.QUOTA_EXCEEDED;
                } else if (errorCode == ERROR_EXTENSION_NOT_ALLOWED) {
                    return UploadTask.UploadStatus.FILE_EXTENSION_NOT_ALLOWED;
                } else if (errorCode != 0 && errorCode != ERROR_OFFSET_MISMATCH) {
                    Log.e(TAG, "Upload of " + task.getFileName() + " failed - " + CVUtilMethods.getXmlText(reply, "@errorMessage"));
                    return UploadTask.UploadStatus.UPLOAD_FAILED;
                }
                // On a mismatch the server names the offset it holds, and the file goes on from there.
                offset = CVUtilMethods.getXmlLong(reply, "@offset");
                task.setErrorCode(offset);
                // Writing the offset after every chunk means a failure or kill loses at most the
                // chunk in flight.
                database.updateUpload(task);
                // Computed in long, so large files cannot overflow. For example, 1,048,576 × 100 /
                // 2,621,440 = 40. A zero size gives 100 instead of dividing by zero.
                task.setHeight(size == 0 ? 100 : (int) (offset * 100 / size));
                eventBus.post(new UserSelection(task, false));
                if (showNotification) {
                    notificationBuilder.setProgress(100, task.getHeight(), false);
                    notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                }
            } while (offset < size);
            return UploadTask.UploadStatus.UPLOAD_COMPLETE;
        } catch (Exception e) {
            Log.e(TAG, "Upload of " + task.getFileName() + " failed - " + e.getMessage());
            return UploadTask.UploadStatus.UPLOAD_FAILED;
        }
    }

    /** One request of the upload call; the reply's root element, or null on an HTTP or network failure. */
    private Element sendChunk(UploadTask task, String fileName, long offset, long size, byte[] buffer, int length,
                              ViewOptions session) throws Exception {
        // A null tag or path value is sent as an empty parameter. Each text value is URL-encoded,
        // and isDeleted is sent as 1 or 0.
        String path = "/drive/file/upload?parentGuid=" + Uri.encode(task.getTag() == null ? "" : task.getTag())
                + "&path=" + Uri.encode(task.getErrorMessage() == null ? "" : task.getErrorMessage())
                + "&fileName=" + Uri.encode(fileName) + "&offset=" + offset + "&fileSize=" + size
                + "&clientId=" + task.getProgress() + "&shareId=" + task.getWidth() + "&isEdgeDrive=" + (task.isDeleted() ? 1 : 0);
        HttpURLConnection connection = (HttpURLConnection) new URL(RequestBuilder.buildWebConsoleUrl(this, path, false)).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The body length is fixed to this chunk's byte count, so the chunk is streamed as is
            // rather than buffered again by the connection.
            connection.setFixedLengthStreamingMode(length);
            // The same session value goes in both the Cookie2 and Authtoken headers.
            connection.setRequestProperty("Cookie2", session.getUrl());
            connection.setRequestProperty("Authtoken", session.getUrl());
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Console-Type", "Android");
            connection.setRequestProperty("User-Name", session.getColor());
            connection.setRequestProperty("client-location", IpAddressStore.getIpAddress(this));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(buffer, 0, length);
            }
            // Any status outside 200–299 gives null. For example, 204 passes while 302 or 500
            // fails.
            if (connection.getResponseCode() / 100 != 2) {
                Log.e(TAG, "Upload request answered " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // The reply is parsed with dom4j, and only its root element is returned for send
                // to read attributes from.
                return new SAXReader().read(in).getRootElement();
            }
        } finally {
            // Runs on every path, including the null return and exceptions.
            connection.disconnect();
        }
    }

    /** Ends a pass: the last pass sums up in the notification and the service stops. */
    private void finishPass(int startId) {
        // With starts 1 and 2 queued, pass 1 sees lastStartId 2 and returns. Only pass 2 sums up
        // and stops.
        if (startId != lastStartId) {
            return;
        }
        if (NotificationHelper.isOreoOrLater()) {
            // Without notifications the foreground notification is removed. With them it is kept,
            // so the summary below can replace it.
            stopForeground(!showNotification);
        }
        // Nothing is posted when notifications are off or when no file finished or failed.
        if (showNotification && (uploadedCount > 0 || failedCount > 0)) {
            StringBuilder text = new StringBuilder();
            if (uploadedCount > 0) {
                text.append(uploadedCount).append(getString(R.string._file_s_uploaded)).append(" ");
            }
            if (failedCount > 0) {
                text.append(failedCount).append(getString(R.string._failed_file_s_uploaded));
            }
            notificationBuilder.setContentTitle(getString(R.string.uploaded_to_edge)).setContentText(text.toString().trim())
                    .setProgress(0, 0, false).setAutoCancel(true);
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
        uploadedCount = 0;
        failedCount = 0;
        // stopSelf with an id stops the service only if no newer start has arrived since.
        stopSelf(startId);
    }

    @Override
    public void onDestroy() {
        // shutdown takes no new passes and does not interrupt one already running.
        worker.shutdown();
        running = false;
        currentUpload = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding is not supported.
        return null;
    }
}
