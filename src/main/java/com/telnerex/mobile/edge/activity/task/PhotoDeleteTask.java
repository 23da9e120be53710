/*
 * Finds uploaded files that are ready to be deleted from the device for the current session, then
 * either asks the user to confirm deleting them or, in background mode, posts a notification that
 * opens settings. doInBackground loads ready-for-delete uploads from the upload database, and
 * collectExistingPhotos keeps only those whose file still exists, summing their sizes into a
 * MediaResult. onPostExecute acts only when that count is above zero. In foreground mode a
 * progress dialog spans the background work, and two confirmation dialogs must both be accepted
 * before DeleteFilesTask runs.
 */
package com.telnerex.mobile.edge.activity.task;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.database.UploadDatabaseHandler;
import com.telnerex.mobile.base.model.UploadTask;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.base.util.DisplayFormatter;
import com.telnerex.mobile.edge.LoginActivity;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.model.MediaResult;
import com.telnerex.mobile.edge.receiver.NotificationReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoDeleteTask extends AsyncTask<Void, Void, MediaResult> {

    /**
     * False means a UI context is needed for the progress and confirmation dialogs; true replaces
     * all dialogs with a notification.
     */
    boolean backgroundMode;
    Context context;
    ViewOptions session;
    ProgressDialog progressDialog;

    private static final String TAG = PhotoDeleteTask.class.getSimpleName();

    /**
     * Leaves context and session null, and doInBackground uses both, so they must be set before
     * execute is called.
     */
    public PhotoDeleteTask() {
    }

    public PhotoDeleteTask(Context context, boolean backgroundMode) {
        this.context = context;
        this.backgroundMode = backgroundMode;
        // showCleanupNotification falls back to LoginHandler's session when this cached user is
        // null.
        this.session = CurrentUserCache.getCurrentUser();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (!backgroundMode) {
            // Shown only in foreground mode and cancelled in onPostExecute once the database query
            // and file checks finish.
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.finding_photos_and_videos));
        }
    }

    @Override
    protected MediaResult doInBackground(Void... params) {
        UploadDatabaseHandler databaseHandler = new UploadDatabaseHandler(context);
        List<UploadTask> readyForDeleteUploads = databaseHandler.getReadyForDeleteUploads(session.getLabel(), true, session.getCategory());
        return collectExistingPhotos(readyForDeleteUploads);
    }

    @Override
    protected void onPostExecute(MediaResult mediaResult) {

        super.onPostExecute(mediaResult);

        // The null check covers foreground tasks whose dialog was never created.
        if (!backgroundMode && progressDialog != null) {
            progressDialog.cancel();
        }

        // collectExistingPhotos always returns a MediaResult, so this is reached with count 0 when
        // the list is empty or no files exist, and then nothing is shown.
        if (mediaResult.count > 0) {
            if (!backgroundMode) {
                showDeleteConfirmDialog(context, mediaResult);
            } else {
                showCleanupNotification(context, session);
            }
        }
    }

    /**
     * Splits tasks by whether their file is on disk. Example: three tasks of 2 MB, 3 MB and one
     * whose file is gone give count 2 and a total of 5 MB; the missing one is starred and saved
     * back so it is not offered for deletion.
     */
    private MediaResult collectExistingPhotos(List<UploadTask> uploadTaskList) {
        MediaResult mediaResult = new MediaResult();
        if (uploadTaskList == null || uploadTaskList.isEmpty()) {
            return mediaResult;
        }

        List<UploadTask> allExistingPhotos = new ArrayList<>();
        long totalBytes = 0;
        // A second handler instance, separate from the one opened in doInBackground.
        UploadDatabaseHandler databaseHandler = new UploadDatabaseHandler(context);
        for (UploadTask uploadTask : uploadTaskList) {
            File photo = new File(uploadTask.getFileName());
            if (photo != null && photo.exists()) {
                allExistingPhotos.add(uploadTask);
                totalBytes += uploadTask.getSize();
            } else {
                // if a file no longer exists on the device, dont consider that file for delete, mark it for starred
                uploadTask.setStarred(true);
                databaseHandler.updateUpload(uploadTask);
            }
        }
        mediaResult.count = allExistingPhotos.size();
        // The byte total is kept in the timestamp field; showDeleteConfirmDialog reads it back
        // from there as the size to display.
        mediaResult.timestamp = totalBytes;
        mediaResult.items = allExistingPhotos;
        return mediaResult;
    }


    /**
     * First dialog shows the file count and formatted total size; its Delete opens a second dialog
     * repeating the count, and only that dialog's Delete starts DeleteFilesTask with the collected
     * items. Cancel in either dialog only closes it.
     */
    public void showDeleteConfirmDialog(final Context context, final MediaResult result) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.file_delete_confirm_dialog, null);

        TextView textView = (TextView) dialogView.findViewById(R.id.question);
        String warningMessage = String.format(context.getString(R.string.delete_photos_dialog_warning_text), result.count);
        textView.setText(warningMessage);

        long fileSizeInBytes = result.timestamp;

        String fileSize = DisplayFormatter.getInstance().formatSize(Double.valueOf(fileSizeInBytes));

        String title = String.format(context.getString(R.string.delete_photos_dialog_title), fileSize);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(title);

        dialogBuilder.setPositiveButton(context.getString(R.string.delete), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                AlertDialog.Builder builder = new AlertDialog.Builder(PhotoDeleteTask.this.context);
                builder.setMessage(String.format(PhotoDeleteTask.this.context.getString(R.string.confirm_delete_photos_dialog_message), result.count));
                builder.setPositiveButton(PhotoDeleteTask.this.context.getString(R.string.delete), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DeleteFilesTask erasem2 = new DeleteFilesTask(PhotoDeleteTask.this.context, result.items);
                        erasem2.execute();
                    }

                });

                builder.setNegativeButton(PhotoDeleteTask.this.context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }

                });
                AlertDialog alertDialog = builder.create();
                // Not cancelable, so back or an outside tap cannot dismiss it; the user must pick
                // a button.
                alertDialog.setCancelable(false);
                alertDialog.show();
            }

        });

        dialogBuilder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });
        dialogBuilder.setView(dialogView);
        AlertDialog alertDialog = dialogBuilder.create();
        // Same rule for the first dialog: only Delete or Cancel closes it.
        alertDialog.setCancelable(false);
        alertDialog.show();

    }

    @SuppressWarnings("deprecation")
    private void showCleanupNotification(Context context, ViewOptions session) {

        // Replaces the field only; the session parameter used further down is unaffected.
        if (this.session == null) {
            this.session = LoginHandler.getCurrentSession(context);
        }

        Intent onDismissIntent = new Intent(context, NotificationReceiver.class);
        onDismissIntent.setAction("CANCEL");
        // Swiping the notification away broadcasts CANCEL to NotificationReceiver.
        PendingIntent onDismissPendingIntent = PendingIntent.getBroadcast(context, 0, onDismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent onDontShowIntent = new Intent(context, NotificationReceiver.class);
        onDontShowIntent.setAction("DONTSHOW");
        PendingIntent.getBroadcast(context, 0, onDontShowIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setAutoCancel(true);

        builder.setContentTitle(context.getString(R.string.pref_header_delete_uploaded_photos)).setSmallIcon(R.drawable.ic_notif_white).setDeleteIntent(onDismissPendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.delete_uploaded_photos_description)));

        // Tapping the notification opens LoginActivity with OPEN_SETTINGS_ACTIVITY set to true.
        Intent settingsIntent = new Intent(context, LoginActivity.class);
        settingsIntent.putExtra("OPEN_SETTINGS_ACTIVITY", true);

        PendingIntent pIntent = PendingIntent.getActivity(context, 12311111, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id, so posting again replaces the earlier notification instead of adding
        // another.
        notificationManager.notify(342312312, builder.build());

        // Same per-session preference file name that FetchLatestMediaTask builds,
        // "edge_preferences" followed by label and category.
        SharedPreferences prefs = context.getSharedPreferences("edge_preferences" + session.getLabel() + session.getCategory(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Stored in epoch milliseconds; commit writes synchronously, which is fine here as this
        // runs after the background work.
        prefsEditor.putLong("last_timestamp_when_low_mem_notification_shown", System.currentTimeMillis());
        prefsEditor.commit();
    }

}
