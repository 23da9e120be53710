/*
 * Checks UploadServiceUsedForAutoUpload directly against a StandIn process started fresh for each
 * test. Each test queues an UploadTask row for a file of random bytes in the drive's top folder,
 * runs the service until it stops itself, and reads the row back from UploadDatabaseHandler by its
 * fields. A Listener on the service's event bus records progress and, on the first chunk, breaks
 * the session or cancels the upload. The row is then set back to UPLOAD_STARTED and the service is
 * run again, and the result is fetched with downloaded and compared byte for byte.
 */
package com.telnerex.mobile.edge.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.telnerex.mobile.base.browse.ClientListLoader;
import com.telnerex.mobile.base.browse.EdgeDriveClient;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.database.UploadDatabaseHandler;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.DownloadItem;
import com.telnerex.mobile.base.model.NodeInfo;
import com.telnerex.mobile.base.model.ResultSet;
import com.telnerex.mobile.base.model.UploadTask;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.base.util.FileSortOrder;
import com.telnerex.mobile.edge.StandInAccess;
import com.telnerex.mobile.edge.data.UserSelection;
import com.telnerex.mobile.edge.util.DownloadUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The upload service's rules against the stand-in: a file goes in chunks and a failed or cancelled one goes on from its offset. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    /**
     * Started in signedIn and stopped in stopServer around every test.
     */
    private StandInAccess server;
    private final Context context = RuntimeEnvironment.getApplication();
    private ViewOptions session;
    /**
     * The last pinned client of the signed-in user, chosen in signedIn. Both queue and downloaded
     * use its getDetail().getCount() as the folder.
     */
    private BackupItem2 drive;
    private final UploadDatabaseHandler database = new UploadDatabaseHandler(context);

    /** Records the progress the service posts and does the test's part on the first chunk. */
    public static class Listener {
        /**
         * Progress values in the order they were posted, taken from getHeight() of the events
         * whose getSelected() is false.
         */
        final List<Integer> progress = new ArrayList<>();
        Runnable onFirstChunk;

        @Subscribe
        public void onUpload(UserSelection event) {
            if (!event.getSelected()) {
                progress.add(event.getUser().getHeight());
                // The hook runs on the first positive progress only and is then cleared, so a
                // later chunk cannot run it again.
                if (event.getUser().getHeight() > 0 && onFirstChunk != null) {
                    onFirstChunk.run();
                    onFirstChunk = null;
                }
            }
        }
    }

    @Before
    public void signedIn() throws Exception {
        server = StandInAccess.start();
        CurrentUserCache.clearCurrentUser();
        // Signs in with LoginHandler directly, without a screen, and keeps the cached user as the
        // session whose token the tests change.
        NodeInfo request = new NodeInfo();
        request.setName("alice");
        request.setPath("alice-pass");
        request.setLabel(server.host());
        request.setSelected(true);
        request.setDescription("device-1");
        LoginHandler.login(context, request, false);
        session = CurrentUserCache.getCurrentUser();
        for (BackupItem2 client : new ClientListLoader(context).getClientList(session, false, true)) {
            if (client.isPinned()) {
                drive = client;
            }
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A queued row for a new file of this size in the drive's top folder, as the drive's upload path writes it. */
    private UploadTask queue(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size gives the same bytes on every run for a given size.
        new Random(size).nextBytes(bytes);
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        UploadTask task = CVUtilMethods.createUploadTaskFromItem(session, drive, file.getAbsolutePath(),
                String.valueOf(drive.getDetail().getCount()), false, 0, "");
        database.insertUpload(task);
        return task;
    }

    /** Starts the service as the host does and waits until it stops itself. */
    private void runService(Listener listener) throws Exception {
        Intent intent = new Intent(context, UploadServiceUsedForAutoUpload.class);
        intent.putExtra("com.telnerex.mobile.edge.shownotificationforupload", true);
        // The listener is registered on the created service before startCommand, so progress from
        // the very first chunk is caught.
        ServiceController<UploadServiceUsedForAutoUpload> controller = Robolectric.buildService(UploadServiceUsedForAutoUpload.class, intent).create();
        controller.get().eventBus.register(listener);
        controller.startCommand(0, 1);
        // Polls up to 200 times with 50 ms sleeps, about 10 s, and then fails if the service has
        // not stopped itself.
        for (int i = 0; i < 200 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertTrue("the service stops when nothing is left", shadowOf(controller.get()).isStoppedBySelf());
        controller.get().eventBus.unregister(listener);
        controller.destroy();
    }

    private UploadTask row(UploadTask task) {
        // Looks the row up again by five of the task's fields, so the status and error code read
        // are the ones the service stored.
        return database.getUploadModelByPathAndUploadPath(task.getDestination(), task.getProgress(), task.getFileName(), task.getErrorMessage(), task.getDescription());
    }

    /** The file as the drive's top folder lists it and a download gives it back. */
    private byte[] downloaded(String name) {
        AsyncTask<String, Void, ResultSet> listing = new AsyncTask<String, Void, ResultSet>() {
            @Override
            protected ResultSet doInBackground(String... strings) {
                return null;
            }
        };
        // Browses the drive's top folder and downloads the first item whose path equals the name.
        // An error reading the file, or no match, fails the test.
        for (BackupItem item : new EdgeDriveClient(context).browse(drive, false, "", "", session.getLabel(), false,
                String.valueOf(drive.getDetail().getCount()), 0, 100, listing, false, "", null, null, false, false, FileSortOrder.NAMEASC,
                false, false, 0, false, false, false, 0, "").items) {
            if (item.getPath().equals(name)) {
                DownloadItem download = CVUtilMethods.toDownloadItem(item, session, drive);
                assertEquals(DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE, new DownloadUtils().downloadFile(download, context, null));
                try {
                    return Files.readAllBytes(new File(download.getChecksum()).toPath());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void aFailedUploadIsRetriedFromWhereItStopped() throws Exception {
        // The file is 2,560,000 bytes, so a first chunk of 1,048,576 bytes leaves more to send.
        UploadTask task = queue("video.bin", 2500 * 1024);
        // The working token is kept so it can be put back before the retry.
        final String token = session.getUrl();
        Listener listener = new Listener();
        // the session goes bad after the first chunk: the next one is refused
        listener.onFirstChunk = () -> session.setUrl("QSDK-expired");
        runService(listener);
        UploadTask failed = row(task);
        assertEquals(UploadTask.UploadStatus.UPLOAD_FAILED, failed.getStatus());
        // The error code holds the offset reached, 1,048,576 bytes, which the retry resumes from.
        assertEquals(1024 * 1024, failed.getErrorCode());

        // retry as the Uploads screen does
        session.setUrl(token);
        failed.setStatus(UploadTask.UploadStatus.UPLOAD_STARTED);
        database.updateUpload(failed);
        Listener again = new Listener();
        // Resuming at 1,048,576, the next chunk ends at 2,097,152 of 2,560,000 bytes, which is
        // 81.9 % and is recorded as 81; the last chunk ends at the full size, which is 100.
        runService(again);
        assertEquals(UploadTask.UploadStatus.UPLOAD_COMPLETE, row(task).getStatus());
        // the first megabyte was not sent again: progress goes from 0 on to 81 % and 100 %
        assertEquals(java.util.Arrays.asList(0, 81, 100), again.progress);
        assertArrayEquals(Files.readAllBytes(new File(task.getFileName()).toPath()), downloaded("video.bin"));
    }

    @Test
    public void aCancelledUploadResumesAndThenReplacesTheFileOfThatName() throws Exception {
        // The file is 1,536,000 bytes: the first chunk of 1,048,576 triggers the cancel, leaving
        // 487,424 bytes to send after resuming.
        UploadTask task = queue("notes.csv", 1500 * 1024);
        Listener listener = new Listener();
        // row(task) is read when the hook runs, so cancelUpload gets the service's current row.
        listener.onFirstChunk = () -> UploadServiceUsedForAutoUpload.cancelUpload(row(task));
        runService(listener);
        UploadTask cancelled = row(task);
        assertEquals(UploadTask.UploadStatus.UPLOAD_CANCELLED, cancelled.getStatus());
        // a part sent does not touch the file already there
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/drive/alice/notes.csv").toPath()), downloaded("notes.csv"));

        // Setting the status back to UPLOAD_STARTED and storing it queues the row again, as in the
        // retry test.
        cancelled.setStatus(UploadTask.UploadStatus.UPLOAD_STARTED);
        database.updateUpload(cancelled);
        runService(new Listener());
        assertEquals(UploadTask.UploadStatus.UPLOAD_COMPLETE, row(task).getStatus());
        // After the resumed run, the download matches the new local file, not the file that was
        // there before.
        assertArrayEquals(Files.readAllBytes(new File(task.getFileName()).toPath()), downloaded("notes.csv"));
    }
}
