/*
 * Downloads a list of files from a web console on an IntentService worker thread and records the
 * outcome of each one. onHandleIntent reads the list from the intent and checks each item against
 * the DownloadDatabase, skipping items stored as cancelled or complete. It then checks free space
 * and picks one of two routes: downloadFile streams the whole file with one request, while
 * downloadWithId asks for a download id and then fetches numbered chunks through downloadChunks
 * and openChunkStream. The static cancelRequested, currentDownload and downloadStore let the
 * static cancelDownload signal the running loop from another thread. Each result is saved, posted
 * on the EventBus and summed up in a notification and a toast.
 */
package com.telnerex.mobile.edge.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.database.ClientDatabase;
import com.telnerex.mobile.base.database.DownloadDatabase;
import com.telnerex.mobile.base.http.HttpMethod;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.DownloadItem;
import com.telnerex.mobile.base.model.DownloadItem.DownloadStatus;
import com.telnerex.mobile.base.model.DownloadResult;
import com.telnerex.mobile.base.model.ItemSummary;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.IpAddressStore;
import com.telnerex.mobile.base.util.NotificationHelper;
import com.telnerex.mobile.base.util.RequestBuilder;
import com.telnerex.mobile.base.util.StorageInfo;
import com.telnerex.mobile.edge.TelnerexEdgeApplication;
import com.telnerex.mobile.edge.LoginActivity;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.data.ItemWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Scanner;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DownloadService extends IntentService {

    /**
     * TAG goes with android.util.Log in the two web console requests; LOG (slf4j) is used
     * everywhere else.
     */
    private static final String TAG = DownloadService.class.getSimpleName();
    private static Logger LOG = LoggerFactory.getLogger(DownloadService.class);

    /**
     * These four notification objects are built once in onCreate and reused for every intent.
     * Because every notify call uses id 1231245, each update replaces the one notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private PendingIntent pendingIntent;
    private Intent openIntent;

    /**
     * Static and volatile so that cancelDownload, called from another thread, can signal the
     * worker. It is reset to false before each item, and checked in downloadFile's read loop and
     * before each chunk request in openChunkStream.
     */
    private static volatile boolean cancelRequested = false;
    /**
     * Holds the item being fetched so that cancelDownload can tell whether its target is the
     * active download. Every return path of downloadFile and downloadWithId sets it back to null.
     */
    private static volatile DownloadItem currentDownload;
    /**
     * Static so that the static cancelDownload can persist a cancellation. It stays null until
     * onCreate runs, which is why cancelDownload checks for null.
     */
    private static DownloadDatabase downloadStore = null;

    /**
     * Taken from the intent extras; the mode flags below are read from the same extras in
     * onHandleIntent.
     */
    private ArrayList<DownloadItem> downloadList;
    private boolean showNotification;
    private boolean singleDownload;
    private boolean downloadToShare;

    /**
     * Reset to zero at the start of each intent, so the summary covers only that intent's list.
     */
    int downloadedCount, failedCount, cancelledCount;

    /**
     * This field is assigned nowhere in this class, so it must be set from outside before
     * postDownloadEvent first runs.
     */
    EventBus eventBus;

    /**
     * Runs once per service instance, before any intent is handled, so the static downloadStore
     * exists before the first download.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        TelnerexEdgeApplication application = (TelnerexEdgeApplication) getApplication();
        application.getAppComponent().inject(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this).setAutoCancel(true);
        openIntent = new Intent(this.getApplicationContext(), LoginActivity.class);
        openIntent.putExtra("OPEN_DOWNLOAD_FRAGMENT", true);
        // The tap target opens LoginActivity with OPEN_DOWNLOAD_FRAGMENT set. FLAG_UPDATE_CURRENT
        // makes an existing PendingIntent with request code 111111 take these extras.
        pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 111111, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        // A new instance replaces the static store each time the service is created.
        downloadStore = new DownloadDatabase(this);
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public DownloadService() {
        super("DownloadService");
    }

    /**
     * IntentService calls this on its single worker thread, one intent at a time, so the items of
     * later intents wait until this loop ends.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Foreground status with notification id 55 keeps the service running while the loop,
        // which may be long, works through the list.
        startForeground(55, NotificationHelper.createSyncNotification(this.getApplicationContext()));
        downloadedCount = failedCount = cancelledCount = 0;
        // Asked once per item whether the item's total byte count fits on the device.
        StorageInfo storageInfo = new StorageInfo(this);

        if (intent != null) {
            downloadToShare = intent.getExtras().getBoolean("download_to_share");
            downloadList = intent.getExtras().getParcelableArrayList("list_of_downloads");
            showNotification = intent.getExtras().getBoolean("com.telnerex.mobile.edge.shownotification");
        }

        if (downloadList.size() == 1) {
            singleDownload = true;
        }

        notificationBuilder.setContentTitle(this.getApplicationContext().getString(R.string.downloading_from_edge))
                .setContentText(downloadList.size() + (this.getString(R.string._file_s_to_upload)))
                .setSmallIcon(R.drawable.ic_notif_white);

        if (showNotification) {
            notificationManager.notify(1231245, notificationBuilder.build());
        }

        // Toasts must be shown from the main thread, but this method runs on the worker thread, so
        // every toast here is posted through this main-looper handler.
        final Handler handler = new Handler(this.getApplicationContext().getMainLooper());

        // Countdown for the notification text. It drops by one for every item, including items
        // that are skipped.
        int currentDownloadItemNumber = downloadList.size();
        DownloadStatus status = DownloadStatus.NONE;

        for (final DownloadItem item : downloadList) {
            // Cleared per item so that a cancel aimed at the previous item does not stop this one.
            cancelRequested = false;
            // The stored record is looked up by URI, category, remote path, paused flag and retry
            // count. The item is processed only when a record exists and its stored status is
            // neither cancelled nor complete; otherwise only the notification countdown moves on.
            DownloadItem downloadItem = downloadStore.getDownloadModel(item.getUri(), item.getCategory(),
                    item.getRemotePath(), item.isPaused(), item.getRetryCount());
            if (downloadItem != null && !((downloadItem.getStatus() == DownloadItem.DownloadStatus.DOWNLOAD_CANCELLED) ||
                    (downloadItem.getStatus() == DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE))) {
                // The item from the intent, not the stored record, becomes current; cancelDownload
                // compares its fields against this one.
                currentDownload = item;

                // When the space check fails, no network request is made and the status goes
                // straight to DEVICE_MEMORY_INSUFFICIENT.
                if (storageInfo.hasSpaceFor(currentDownload.getTotalBytes())) {
                    // Paused or verified items take the chunked route, which resumes at the item's
                    // saved sequence; all other items are fetched whole in one request.
                    if (item.isPaused() || item.isVerified()) {
                        status = downloadWithId(item, this);
                    } else {
                        status = downloadFile(item, this);
                    } // end of else of if paused
                } else {
                    status = DownloadItem.DownloadStatus.DEVICE_MEMORY_INSUFFICIENT;
                }

                // Every failed, cancelled, too-large or permission outcome resets the sequence to
                // 0, so a later try starts again at chunk 0; a complete item keeps its sequence.
                // DEVICE_MEMORY_INSUFFICIENT and NONE leave the item's status as it was. For
                // example, results of complete, too large and cancelled give one download, one
                // failure and one cancellation.
                if (status == DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE) {
                    item.setStatus(DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE);
                    downloadedCount++;
                } else if (status == DownloadItem.DownloadStatus.DOWNLOAD_FAILED) {
                    item.setStatus(DownloadItem.DownloadStatus.DOWNLOAD_FAILED);
                    item.setSequence(0);
                    failedCount++;
                } else if (status == DownloadItem.DownloadStatus.DOWNLOAD_CANCELLED) {
                    item.setStatus(DownloadItem.DownloadStatus.DOWNLOAD_CANCELLED);
                    item.setSequence(0);
                    cancelledCount++;
                } else if (status == DownloadItem.DownloadStatus.DOWNLOAD_TOO_LARGE) {
                    item.setStatus(DownloadItem.DownloadStatus.DOWNLOAD_TOO_LARGE);
                    item.setSequence(0);
                    failedCount++;
                } else if (status == DownloadItem.DownloadStatus.DOWNLOAD_PERMISSION_NOT_AVAILABLE) {
                    item.setStatus(DownloadItem.DownloadStatus.DOWNLOAD_PERMISSION_NOT_AVAILABLE);
                    item.setSequence(0);
                    failedCount++;
                }

                // Lack of space removes the record from the store instead of saving it, and counts
                // the item as failed.
                if (status == DownloadItem.DownloadStatus.DEVICE_MEMORY_INSUFFICIENT) {
                    final String message = String.format(this.getString(R.string.download_failed_for_space_reasons), currentDownload.getLocalPath());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    });

                    downloadStore.deleteDownload(item);
                    failedCount++;
                } else if (status == DownloadItem.DownloadStatus.DOWNLOAD_PERMISSION_NOT_AVAILABLE) {
                    final String message = this.getString(R.string.preview_download_permission_not_available);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    });

                    downloadStore.saveDownload(item);
                } else {
                    // A background item that did not finish is removed from the store; every other
                    // outcome is saved.
                    if (status != DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE && item.isBackground()) {
                        downloadStore.deleteDownload(item);
                    } else {
                        downloadStore.saveDownload(item);
                    }
                }
                // The event is posted only after the store has been updated, so listeners see the
                // saved state.
                postDownloadEvent(item);
                LOG.debug("The download status of file - " + item.getLocalPath() + " is - " + status);
            }

            // The count is decremented before it is shown. Starting from 3 items, the texts are 2
            // with _file_s_to_upload, then 1 with _file_to_upload (the counter was 2), then 0 with
            // _file_s_to_upload.
            if (showNotification) {
                if (currentDownloadItemNumber == 2) {
                    notificationBuilder.setContentTitle(this.getApplicationContext().getString(R.string.downloading_from_edge))
                            .setContentText((--currentDownloadItemNumber) + (this.getString(R.string._file_to_upload)))
                            .setSmallIcon(R.drawable.ic_notif_white);
                    notificationManager.notify(1231245, notificationBuilder.build());
                } else {
                    notificationBuilder.setContentTitle(this.getApplicationContext().getString(R.string.downloading_from_edge))
                            .setContentText((--currentDownloadItemNumber) + (this.getString(R.string._file_s_to_upload)))
                            .setSmallIcon(R.drawable.ic_notif_white);
                    notificationManager.notify(1231245, notificationBuilder.build());
                }
            }
        }

        if (showNotification) {
            // The counts cover only the items of this intent, since they are reset at its start.
            StringBuilder builder = new StringBuilder("");

            // Only non-zero counts are added. For example, 2 downloads and 1 failure give "2" plus
            // _file_s_downloaded, a newline, then "1" plus _failed_file_s_uploaded; if every item
            // was skipped, the message is empty.
            if (downloadedCount > 0) {
                builder.append(downloadedCount + this.getString(R.string._file_s_downloaded) + "\n ");
            }
            if (failedCount > 0) {
                builder.append(failedCount + this.getString(R.string._failed_file_s_uploaded));
            }
            if (cancelledCount > 0) {
                builder.append(cancelledCount + this.getString(R.string._cancelled_downloads));
            }
            final String message = builder.toString();
            // The toast shows the built message only when something failed or was cancelled, and
            // otherwise shows downloads_finished. The notification below always shows the built
            // message.
            final boolean hadProblems = failedCount > 0 || cancelledCount > 0;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (hadProblems) {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.downloads_finished), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // The same id 1231245 makes this final summary replace the progress notification.
            notificationBuilder.setContentTitle(this.getApplicationContext().getString(R.string.downloaded_from_edge))
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_notif_white);
            notificationManager.notify(1231245, notificationBuilder.build());
        }
    }

    /**
     * Wraps the item so that subscribers receive one event per processed item.
     */
    private void postDownloadEvent(DownloadItem downloadItem) {
        eventBus.post(new ItemWrapper(downloadItem));
    }

    /**
     * Fetches the whole file with one GET request. It returns DOWNLOAD_COMPLETE, CANCELLED,
     * TOO_LARGE (413), PERMISSION_NOT_AVAILABLE (403) or FAILED, and clears currentDownload on
     * every return.
     */
    public DownloadStatus downloadFile(DownloadItem currentItem, Context context) {
        DownloadStatus status = DownloadStatus.NONE;

        InputStream inputStream = null;
        HttpURLConnection connection = null;
        FileOutputStream outputStream = null;
        ViewOptions viewOptions = LoginHandler.getCurrentSession(context);

        File mainDir = CVUtilMethods.getFilesDirectory(context);
        File cvDir = new File(mainDir, CVUtilMethods.sanitizeFileName(viewOptions.getLabel()));
        // mkdir makes only one level at a time, so the session, downloads and per-item folders are
        // created parent first.
        cvDir.mkdir();
        File downloadDir = new File(cvDir, "/downloads");
        downloadDir.mkdir();
        // The folder name joins four item values with no separator; if they were 3, 10, 2 and 0,
        // the name would be "31020".
        String dirName = "" + currentItem.getCategory() + currentItem.getBatchSize() + currentItem.getSlot() + currentItem.getOffset();
        File restoreDir = new File(downloadDir + "/" + dirName);
        restoreDir.mkdir();
        File outputFile = new File(restoreDir + "/" + currentItem.getLocalPath());

        // Canonical resolution catches a local path whose ".." segments lead outside restoreDir.
        // Such an item fails before any file is written or any request is sent.
        if (!isWithinDirectory(restoreDir, outputFile)) {
            LOG.error("Download path is outside of the download directory for file - " + currentItem.getLocalPath());
            currentDownload = null;
            return DownloadStatus.DOWNLOAD_FAILED;
        }

        // The checksum field holds the absolute output path. downloadChunks later opens this path,
        // and the record is saved before the request so that the path is stored.
        currentItem.setChecksum(outputFile.getAbsolutePath());
        downloadStore.saveDownload(currentItem);

        try {
            URL url = new URL(RequestBuilder.buildRecallUrl(context, currentItem, viewOptions));
            LOG.debug("recall Download URL for file - " + currentItem.getLocalPath() + " is - " + url.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Cookie2", viewOptions.getUrl());
            connection.setRequestProperty("Authtoken", viewOptions.getUrl());
            connection.setRequestProperty("client-location", (IpAddressStore.getIpAddress(context)));
            if (currentItem.isVisible()) {
                connection.setRequestProperty("Authsharetoken", currentItem.getComment());
            }
            connection.setRequestProperty("Console-Type", "Android");
            connection.setRequestProperty("User-Name", viewOptions.getColor());
            connection.setDoInput(true);
            connection.connect();

            // Any 2xx code counts as success (for example 206 / 100 == 2); 413 and 403 map to
            // their own statuses, and every other code fails.
            int response = connection.getResponseCode();
            if (response / 100 == 2) {
                inputStream = connection.getInputStream();
                outputStream = new FileOutputStream(outputFile);
                // The body is copied in reads of up to 5120 bytes.
                byte[] buffer = new byte[5120];

                int count = -1;
                while ((count = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    // Cancellation is checked between reads, so at most one more buffer is written
                    // after the flag is set. The partial file stays on disk, and the return still
                    // passes through the finally block below.
                    if (cancelRequested) {
                        try {
                            connection.disconnect();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            try {
                                outputStream.flush();
                                outputStream.close();
                            } catch (IOException ex) {
                            }
                        }

                        currentDownload = null;
                        return DownloadStatus.DOWNLOAD_CANCELLED;
                    }
                    outputStream.write(buffer, 0, count);
                }

                // The status becomes complete only after read returns -1, which means the whole
                // body was written.
                outputStream.flush();
                outputStream.close();
                status = DownloadStatus.DOWNLOAD_COMPLETE;
            } else if (response == 413) {
                status = DownloadStatus.DOWNLOAD_TOO_LARGE;
            } else if (response == 403) {
                status = DownloadStatus.DOWNLOAD_PERMISSION_NOT_AVAILABLE;
            } else {
                status = DownloadStatus.DOWNLOAD_FAILED;
            }
        } catch (IOException e) {
            LOG.error("IO Exception while downloading: " + e.getLocalizedMessage());
            status = DownloadStatus.DOWNLOAD_FAILED;
        } catch (Exception ex) {
            LOG.error("Exception while downloading : " + ex.getLocalizedMessage());
            status = DownloadStatus.DOWNLOAD_FAILED;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Cleared so that a later cancelDownload call cannot match an item that has finished.
        currentDownload = null;
        return status;
    }

    /**
     * Static, so it can be called from outside the worker thread. The given item is always stored
     * as cancelled with sequence 0; the running transfer is signalled only when the item matches
     * currentDownload.
     */
    public static void cancelDownload(DownloadItem download) {
        LOG.debug(" Cancel requested for download model - " + download.getLocalPath());
        // The match uses category, remote path (case ignored), paused flag and retry count; the
        // URI is not compared here.
        if (currentDownload != null
                && currentDownload.getCategory() == download.getCategory()
                && currentDownload.getRemotePath().equalsIgnoreCase(download.getRemotePath())
                && currentDownload.isPaused() == download.isPaused() && currentDownload.getRetryCount() == download.getRetryCount()) {
            cancelRequested = true;
        }
        // When the stored record then reads back as cancelled, the loop in onHandleIntent skips an
        // item that has not started yet.
        download.setStatus(DownloadItem.DownloadStatus.DOWNLOAD_CANCELLED);
        download.setSequence(0);
        if (downloadStore != null) {
            downloadStore.saveDownload(download);
        }
    }

    /**
     * this will be called only if download is paused once or if download is verified
     */
    public DownloadStatus downloadWithId(DownloadItem currentItem, Context context) {

        // The BackupItem2 comes from ClientDatabase, keyed by two session values and the item's
        // category. It goes into both XML requests.
        ViewOptions viewOptions = LoginHandler.getCurrentSession(context);
        ClientDatabase clients = new ClientDatabase(context);
        BackupItem2 backupItem = clients.getClient(viewOptions.getCount(), viewOptions.getCategory(), currentItem.getCategory());

        // Uses the same folder layout as downloadFile, so both routes write an item to the same
        // path.
        File mainDir = CVUtilMethods.getFilesDirectory(context);
        File cvDir = new File(mainDir, CVUtilMethods.sanitizeFileName(viewOptions.getLabel()));
        cvDir.mkdir();
        File downloadDir = new File(cvDir, "/downloads");
        downloadDir.mkdir();
        String dirName = "" + currentItem.getCategory() + currentItem.getBatchSize() + currentItem.getSlot() + currentItem.getOffset();
        File restoreDir = new File(downloadDir + "/" + dirName);
        restoreDir.mkdir();
        File outputFile = new File(restoreDir + "/" + currentItem.getLocalPath());

        if (!isWithinDirectory(restoreDir, outputFile)) {
            LOG.error("Download path is outside of the download directory for file - " + currentItem.getLocalPath());
            currentDownload = null;
            return DownloadStatus.DOWNLOAD_FAILED;
        }

        // This separate database instance is passed to downloadChunks, which saves the sequence
        // after every chunk.
        DownloadDatabase database = new DownloadDatabase(context);
        currentItem.setChecksum(outputFile.getAbsolutePath());
        database.saveDownload(currentItem);

        // In the returned summary, count holds the HTTP response code and title holds the download
        // id.
        ItemSummary summary = requestDownloadId(currentItem, context, viewOptions, backupItem);

        String downloadId = "";
        // Only a 2xx code yields an id. Given 413, the status becomes TOO_LARGE; any other code,
        // or an empty or null id, leaves FAILED.
        if (summary.count / 100 == 2) {
            downloadId = summary.title;
        }
        DownloadStatus status = DownloadStatus.DOWNLOAD_FAILED;

        if (downloadId != null && !TextUtils.isEmpty(downloadId)) {
            // Resumes at the saved sequence, the index of the next chunk to fetch. The last
            // argument is the literal true, not the downloadToShare field.
            status = downloadChunks(context, viewOptions, backupItem, downloadId, currentItem, database, currentItem.getSequence(), true);
        } else if (summary.count == 413) {
            status = DownloadStatus.DOWNLOAD_TOO_LARGE;
        }
        currentDownload = null;
        return status;
    }

    /**
     * Returns true only when file resolves to a path inside dir; it is used to reject a local path
     * that leaves the download folder.
     */
    private static boolean isWithinDirectory(File dir, File file) {
        try {
            // Canonical paths resolve ".." and symbolic links. The trailing separator keeps
            // "/a/bc/f" from matching the base "/a/b".
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sends a POST with the download XML to /addDownLoadItems and reads the downLoadId attribute
     * from the reply. Exceptions are logged, or reported by toast for an unknown host, and
     * whatever was set so far is returned.
     */
    private ItemSummary requestDownloadId(DownloadItem item, final Context context, ViewOptions viewOptions, BackupItem2 backupItem) {
        ItemSummary itemSummary = new ItemSummary();

        // The URL string is built before the try block, so an exception from RequestBuilder here
        // is not caught by this method.
        String url = RequestBuilder.buildWebConsoleUrl(context, "/addDownLoadItems", false);

        try {
            String restoreXML = RequestBuilder.buildDownloadXml(item, viewOptions, backupItem);
            LOG.debug("Sending Download Id Request for file " + item.getLocalPath() + " -- " + restoreXML);

            URL webConsoleURL = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) webConsoleURL.openConnection();
            connection.setRequestMethod(HttpMethod.POST.name());
            connection.setRequestProperty("Cookie2", viewOptions.getUrl());
            connection.setRequestProperty("Authtoken", viewOptions.getUrl());
            connection.setRequestProperty("Content-Type", "application/xml");
            connection.setRequestProperty("Accept",
                    "text/xml, application/xml, application/xhtml+xml, text/html;q=0.9, text/plain;q=0.8, text/css, image/png, image/jpeg, image/gif;q=0.8, application/x-shockwave-flash, video/mp4;q=0.9, flv-application/octet-stream;q=0.8, video/x-flv;q=0.7, audio/mp4, application/futuresplash, */*;q=0.5");
            connection.setRequestProperty("client-location", IpAddressStore.getIpAddress(context));
            connection.setRequestProperty("MOBILE-APP", "true");
            connection.setRequestProperty("Console-Type", "Android");
            connection.setRequestProperty("User-Name", viewOptions.getColor());
            connection.setDoOutput(true);

            OutputStream webConsoleStream = connection.getOutputStream();
            webConsoleStream.write(restoreXML.getBytes("UTF-8"));
            webConsoleStream.flush();

            int responseCode = connection.getResponseCode();
            // The response code is stored before the body is read, so the caller can tell a 413
            // from a 2xx even when parsing fails later.
            itemSummary.count = responseCode;
            Log.d(TAG, "DownloadService:getDownloadId - Response code is - " + responseCode);

            if (responseCode / 100 == 2) {
                InputStream inputStream = connection.getInputStream();
                // The delimiter \A matches only at the start of input, so next() returns the whole
                // body as one token.
                String resp = new Scanner(inputStream).useDelimiter("\\A").next();
                SAXReader reader = new SAXReader();
                // external entities in the server response are never resolved
                reader.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                Document document = reader.read(new StringReader(resp));
                // If the reply has no such attribute, node is null. The exception from
                // getStringValue falls to the generic catch, leaving title unassigned here, which
                // downloadWithId treats as no id.
                Node node = document.selectSingleNode("//CVGui_AddRetrieveItemsResp/commCellInfo/@downLoadId");
                String itemId = node.getStringValue();
                itemSummary.title = itemId;
                LOG.debug("Received download Id - " + itemId);
            } else {
                itemSummary.title = "";
            }
        } catch (UnknownHostException e) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Server not reachable at this moment", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            LOG.error("IOException while getting download id-" + e.getMessage());
        } catch (DocumentException e) {
            e.printStackTrace();
            LOG.error("DocumentException while getting download id-" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            LOG.error("Exception while getting download id-" + e.getMessage());
        }
        return itemSummary;
    }


    /**
     * Opens the body stream for one chunk. A cancel request is seen only here, so on the chunked
     * route a cancel takes effect between chunks, never in the middle of one.
     */
    private DownloadResult openChunkStream(DownloadItem item, final Context context, ViewOptions viewOptions, BackupItem2 backupItem,
                                           String downloadId, int offset, boolean downloadToShare) {
        DownloadResult result = new DownloadResult();

        // A cancellation makes no request and returns a null stream.
        if (cancelRequested) {
            result.status = DownloadItem.DownloadStatus.DOWNLOAD_CANCELLED;
            result.stream = null;
        } else {
            String url = RequestBuilder.buildWebConsoleUrl(context, "/DownloadFileStream", false);

            try {
                String restoreXML = RequestBuilder.buildOpenFileXml(item, backupItem, downloadId, offset);
                LOG.debug("Request to download a chunk is - " + restoreXML);
                URL webConsoleURL = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) webConsoleURL.openConnection();
                connection.setRequestMethod(HttpMethod.POST.name());
                connection.setRequestProperty("Cookie2", viewOptions.getUrl());
                connection.setRequestProperty("Authtoken", viewOptions.getUrl());
                connection.setRequestProperty("Content-Type", "application/xml");
                connection.setRequestProperty("Accept",
                        "text/xml, application/xml, application/xhtml+xml, text/html;q=0.9, text/plain;q=0.8, text/css, image/png, image/jpeg, image/gif;q=0.8, application/x-shockwave-flash, video/mp4;q=0.9, flv-application/octet-stream;q=0.8, video/x-flv;q=0.7, audio/mp4, application/futuresplash, */*;q=0.5");
                connection.setRequestProperty("client-location", IpAddressStore.getIpAddress(context));
                connection.setRequestProperty("Console-Type", "Android");
                connection.setRequestProperty("User-Name", viewOptions.getColor());
                connection.setDoOutput(true);

                OutputStream webConsoleStream = connection.getOutputStream();
                webConsoleStream.write(restoreXML.getBytes("UTF-8"));
                webConsoleStream.flush();

                int responseCode = connection.getResponseCode();
                Log.d(TAG, "DownloadUtils:downloadRestoredFileChunk - Response code is - " + responseCode);

                // On success, the connection is left open because downloadChunks reads the stream
                // after this method returns.
                if (responseCode / 100 == 2) {
                    result.stream = connection.getInputStream();
                    result.status = DownloadItem.DownloadStatus.DOWNLOAD_STARTED;
                } else {
                    // Marked failed here, so downloadChunks ends the download with that status.
                    result.stream = null;
                    result.status = DownloadItem.DownloadStatus.DOWNLOAD_FAILED;
                }
            } catch (UnknownHostException e) {
                result.status = DownloadItem.DownloadStatus.DOWNLOAD_FAILED;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Server not reachable at this moment", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException e) {
                result.status = DownloadItem.DownloadStatus.DOWNLOAD_FAILED;
                e.printStackTrace();
                LOG.error("IOException while downloading a chunk - " + e.getMessage());
            } catch (Exception e) {
                result.status = DownloadItem.DownloadStatus.DOWNLOAD_FAILED;
                e.printStackTrace();
                LOG.error("Exception while downloading a chunk - " + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Requests chunks from offset upward until a response's header marks the final chunk or a
     * non-final chunk arrives empty. The first chunk written overwrites the file only when offset
     * is 0; each finished non-final chunk advances and saves the sequence.
     */
    private DownloadStatus downloadChunks(Context context, ViewOptions viewOptions, BackupItem2 backupItem, String downloadId,
                                          DownloadItem item, DownloadDatabase database, int offset, boolean downloadToShare) {
        DownloadStatus status = DownloadStatus.NONE;
        FileOutputStream outputStream = null;
        try {
            boolean shouldReadTillEnd = false;
            do {
                LOG.debug("Sending Download Request for offset " + offset + " for file " + item.getLocalPath());
                // The downloadToShare argument is passed through unchanged.
                DownloadResult result = openChunkStream(item, context, viewOptions, backupItem, downloadId, offset, downloadToShare);
                InputStream stream = result.stream;

                // Cancelled or failed ends the whole download with that status. A null stream with
                // any other status returns the current status, which is NONE on the first pass.
                if (result.status == DownloadItem.DownloadStatus.DOWNLOAD_CANCELLED || result.status == DownloadItem.DownloadStatus.DOWNLOAD_FAILED) {
                    return result.status;
                } else if (stream == null) {
                    return status;
                }

                // a value of 1 in the fifth header byte marks the final chunk
                byte[] byteArray = new byte[5];
                int headerRead = 0;
                int headerCount;
                // A single read may return fewer than 5 bytes, so reads repeat until the header is
                // full or the stream ends. If the stream ends early, the missing bytes stay 0 and
                // the chunk counts as non-final.
                while (headerRead < 5 && (headerCount = stream.read(byteArray, headerRead, 5 - headerRead)) != -1) {
                    headerRead += headerCount;
                }
                // For the final chunk, the rest of the stream is written, the status becomes
                // complete and the sequence stays at this offset. Setting shouldReadTillEnd ends
                // the loop.
                if (byteArray[4] == 1) {
                    // Offset 0 truncates any earlier file; later chunks append. So a resume from
                    // offset 2 keeps the bytes of chunks 0 and 1.
                    boolean append = offset == 0 ? false : true;
                    outputStream = new FileOutputStream(item.getChecksum(), append);
                    byte[] buffer = new byte[3145728];

                    int count = -1;
                    while ((count = stream.read(buffer, 0, buffer.length)) != -1) {
                        outputStream.write(buffer, 0, count);
                    }

                    outputStream.flush();
                    outputStream.close();
                    status = DownloadStatus.DOWNLOAD_COMPLETE;
                    shouldReadTillEnd = true;
                    item.setSequence(offset);
                    item.setStatus(DownloadStatus.DOWNLOAD_COMPLETE);
                    database.saveDownload(item);
                } else {
                    boolean append = offset == 0 ? false : true;
                    outputStream = new FileOutputStream(item.getChecksum(), append);
                    byte[] buffer = new byte[3145728];

                    int count = -1;
                    // Records whether this non-final chunk carried any bytes after its header.
                    boolean hasFillingBuffer = false;
                    while ((count = stream.read(buffer, 0, buffer.length)) != -1) {
                        hasFillingBuffer = true;
                        outputStream.write(buffer, 0, count);
                    }

                    // A non-final chunk with no body is taken as the end of the file, so the
                    // download completes without advancing the sequence.
                    if (!hasFillingBuffer && count == -1) {
                        outputStream.flush();
                        outputStream.close();
                        status = DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE;
                        item.setStatus(DownloadStatus.DOWNLOAD_COMPLETE);
                        database.saveDownload(item);
                        break;
                    }

                    outputStream.flush();
                    outputStream.close();

                    // Saving offset + 1 after each full chunk lets a paused download resume at the
                    // next chunk. After chunks 0 and 1, for example, the stored sequence is 2.
                    offset++;
                    item.setSequence(offset);
                    database.saveDownload(item);
                }
            } while (!shouldReadTillEnd);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            status = DownloadItem.DownloadStatus.DOWNLOAD_FAILED;
        } catch (IOException e) {
            status = DownloadItem.DownloadStatus.DOWNLOAD_FAILED;
        } catch (Exception e) {
            status = DownloadItem.DownloadStatus.DOWNLOAD_FAILED;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return status;
    }
}
