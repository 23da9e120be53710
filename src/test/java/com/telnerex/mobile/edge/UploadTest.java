/*
 * Signs in through Device against a StandIn process and uploads files the way a user would: picked
 * from the system picker in a drive folder, shared to LoginActivity from another app, or ticked on
 * the upload files screen. Device.runUploads is called before every check of the uploaded result.
 * Afterwards the folder is reopened or its open list reread, and download fetches a file back
 * through DownloadUtils so its bytes can be compared with the local copy. uploadsListed reads the
 * rows of the Uploads screen as text to follow their state.
 */
package com.telnerex.mobile.edge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telnerex.mobile.base.browse.ClientListLoader;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.DownloadItem;
import com.telnerex.mobile.base.ui.BaseListAdapter;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.edge.activity.LandingPageListActivity;
import com.telnerex.mobile.edge.adapter.FileBrowseAdapter;
import com.telnerex.mobile.edge.service.UploadServiceUsedForAutoUpload;
import com.telnerex.mobile.edge.util.DownloadUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Uploads as a user makes them: files picked in a drive folder, and a file shared to the app from another app. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * Started once for the class with one-hour tokens and stopped after its last test.
     */
    private static StandIn server;
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandIn(3600);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Writes the text as UTF-8 into the app's external files directory, replacing any file of that
     * name, and returns it for a picker result or share intent.
     */
    private File file(String name, String text) throws Exception {
        File file = new File(context.getExternalFilesDir(null), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static RecyclerView openFolder(Device device, String folder) throws Exception {
        device.open("Drive");
        RecyclerView list = device.landing.findViewById(R.id.rvItems);
        // Settles up to 40 times, waiting for the drive list to have at least one row, since the
        // click below needs the folder's row bound.
        for (int i = 0; i < 40 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Device.settle(1);
        }
        // The folder must be listed: if it is not, indexOf gives -1, no view holder is found and
        // the click throws. The same RecyclerView object is returned, so callers read the opened
        // folder's rows from it.
        list.findViewHolderForAdapterPosition(Device.names(list).indexOf(folder)).itemView.performClick();
        Device.settle(20);
        return list;
    }


    /** Downloads the listed file through the app and gives its bytes. */
    private byte[] download(RecyclerView list, String name) throws Exception {
        BackupItem item = ((FileBrowseAdapter) list.getAdapter()).getItem(Device.names(list).indexOf(name));
        // Keeps the last pinned client in the list, or null if none is pinned, and builds the
        // download item with it.
        BackupItem2 drive = null;
        for (BackupItem2 client : new ClientListLoader(context).getClientList(CurrentUserCache.getCurrentUser(), false, true)) {
            if (client.isPinned()) {
                drive = client;
            }
        }
        DownloadItem download = CVUtilMethods.toDownloadItem(item, CurrentUserCache.getCurrentUser(), drive);
        // The download must report DOWNLOAD_COMPLETE; the bytes are then read from the path that
        // getChecksum() gives on the download item.
        assertEquals(DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE, new DownloadUtils().downloadFile(download, context, null));
        return Files.readAllBytes(new File(download.getChecksum()).toPath());
    }

    private static List<String> uploadsListed(Device device) {
        ListView list = device.landing.findViewById(R.id.downloadsListView);
        ListAdapter current = list.getAdapter();
        // The list may hold a HeaderViewListAdapter wrapping the app's adapter. Unwrapping it
        // reaches the BaseListAdapter, whose section headers can then be skipped.
        BaseListAdapter adapter = (BaseListAdapter) (current instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) current).getWrappedAdapter() : current);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (!adapter.isSectionHeader(i)) {
                View row = adapter.getView(i, null, list);
                TextView when = row.findViewById(R.id.downloadFileModifiedText);
                // Each row becomes its name, plus a space and the modified text when that view is
                // visible. A queued report.txt reads "report.txt", and a finished one "report.txt
                // Uploaded" followed by the rest of that text. Sorting makes the result
                // independent of row order.
                names.add(((TextView) row.findViewById(R.id.downloadName)).getText() + (when.getVisibility() == View.VISIBLE ? " " + when.getText() : ""));
            }
        }
        java.util.Collections.sort(names);
        return names;
    }

    @Test
    public void twoFilesPickedInAFolderAreListedInUploadsThenInTheFolderAndDownloadUnchanged() throws Exception {
        File report = file("report.txt", "quarterly figures\n");
        File summary = file("summary.md", "# summary\nall good\n");
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        openFolder(device, "Documents");

        // The upload images action must start a GET_CONTENT intent. The picker's result is then
        // fed straight to the fragment in content_frame with request code 1332 and RESULT_OK.
        device.add(R.id.uploadImages);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // the system picker hands back the two files
        Intent picked = new Intent();
        // The two files go as ClipData items, the form a multi-file pick returns, rather than as
        // the intent's data.
        ClipData clip = ClipData.newRawUri("files", Uri.fromFile(report));
        clip.addItem(new ClipData.Item(Uri.fromFile(summary)));
        picked.setClipData(clip);
        device.landing.getSupportFragmentManager().findFragmentById(R.id.content_frame).onActivityResult(1332, Activity.RESULT_OK, picked);
        Device.settle(10);

        device.open("Uploads");
        Device.settle(10);
        // Before runUploads the two rows show only their names, so the modified text is hidden
        // while they are queued.
        assertEquals(java.util.Arrays.asList("report.txt", "summary.md"), uploadsListed(device));

        Device.runUploads();
        // the rows turn to done as the service posts each outcome
        assertEquals(2, uploadsListed(device).size());
        for (String row : uploadsListed(device)) {
            assertTrue(row, row.contains("Uploaded "));
        }
        RecyclerView list = openFolder(device, "Documents");
        assertTrue(Device.names(list).containsAll(java.util.Arrays.asList("report.txt", "summary.md")));
        // Matching bytes show the file made the round trip through upload and download unchanged.
        assertArrayEquals(Files.readAllBytes(summary.toPath()), download(list, "summary.md"));
    }

    @Test
    public void theFolderOnScreenListsAFileOnceItsUploadEnds() throws Exception {
        File sketch = file("sketch.txt", "a sketch\n");
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        // The list is kept from before the upload, so the final check reads the same RecyclerView
        // without reopening the folder.
        RecyclerView list = openFolder(device, "Photos");
        device.add(R.id.uploadImages);
        device.landing.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .onActivityResult(1332, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sketch)));
        Device.settle(5);
        // The file must be absent before runUploads, so its appearing afterwards comes from the
        // upload ending.
        assertFalse(Device.names(list).contains("sketch.txt"));

        Device.runUploads();
        assertTrue(Device.names(list).contains("sketch.txt"));
    }

    @Test
    public void aFileSharedFromAnotherAppUploadsIntoThePickedFolder() throws Exception {
        File photo = file("holiday.txt", "a shared note from another app\n");
        Device.signIn(server, "alice", "alice-pass", "Drive");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("application_feature_tour_shown", true).commit();

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, send).setup().get();
        // With a user signed in, LoginActivity starts the landing screen during setup; that same
        // intent is passed to Device.land.
        Intent landing = shadowOf(login).getNextStartedActivity();
        assertEquals(LandingPageListActivity.class.getName(), landing.getComponent().getClassName());

        Device device = Device.land(landing, "Drive");
        // The panel must be visible on landing. After Photos is opened, upload_here_button queues
        // the shared file for that folder, where the test later finds it.
        assertEquals(View.VISIBLE, device.landing.findViewById(R.id.upload_panel).getVisibility());
        openFolder(device, "Photos");
        device.landing.findViewById(R.id.upload_here_button).performClick();
        Device.settle(5);

        Device.runUploads();
        RecyclerView list = openFolder(device, "Photos");
        assertTrue(Device.names(list).contains("holiday.txt"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), download(list, "holiday.txt"));
    }

    @Test
    public void aFileTickedOnTheUploadFilesScreenUploadsIntoTheFolder() throws Exception {
        // The file goes in external storage rather than the app's own directory because the test
        // relies on the upload files screen listing it there; mkdirs creates that directory if it
        // is missing.
        File letter = new File(android.os.Environment.getExternalStorageDirectory(), "letter.txt");
        letter.getParentFile().mkdirs();
        Files.write(letter.toPath(), "dear bank\n".getBytes(StandardCharsets.UTF_8));
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        openFolder(device, "Documents");

        device.add(R.id.uploadFiles);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        android.app.Activity screen = Robolectric.buildActivity(com.telnerex.mobile.edge.activity.upload.UploadActivity.class, started).setup().get();
        Device.settle(2);
        ListView files = screen.findViewById(R.id.uploadFileList);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            View row = files.getAdapter().getView(i, null, files);
            if (((TextView) row.findViewById(R.id.browseName)).getText().toString().equals("letter.txt")) {
                // Every row named letter.txt is clicked to tick it, with the adapter position
                // passed as both position and id.
                files.performItemClick(row, i, i);
            }
        }
        screen.findViewById(R.id.uploadButton).performClick();
        assertTrue(screen.isFinishing());

        Device.runUploads();
        RecyclerView list = openFolder(device, "Documents");
        assertArrayEquals(Files.readAllBytes(letter.toPath()), download(list, "letter.txt"));
    }
}
