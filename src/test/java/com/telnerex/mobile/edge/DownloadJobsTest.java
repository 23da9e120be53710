/*
 * Tests downloads of several files. Files are selected in the drive browser, and the
 * DownloadService start the app records is picked up and run by hand. The results are checked in
 * the DownloadDatabase rows, the completion notification, the bytes on disk and the Downloads
 * screen. Robolectric records started services instead of running them, so startedService fetches
 * the intent and creates the service, and run or runStartedService sends the start command and
 * waits for stopSelf. The assertions treat a DownloadItem's getChecksum() as the downloaded file's
 * path and getLocalPath() as its name under the server's Documents folder. The helpers are static
 * and package-visible so DownloadLimitTest can reuse them.
 */
package com.telnerex.mobile.edge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnerex.mobile.base.ui.PinnedHeaderListView;
import com.telnerex.mobile.edge.fileoptions.FileOptionsSheet;

import com.telnerex.mobile.base.database.DownloadDatabase;
import com.telnerex.mobile.base.model.DownloadItem;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.edge.fragment.BrowseItemBaseFragment;
import com.telnerex.mobile.edge.service.DownloadService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Downloads of several files through the download service, and the Downloads screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    /**
     * Shared by all tests in the class, so downloads recorded by one test stay on the server side
     * for the next.
     */
    private static StandIn server;
    /**
     * Application context, used for the notification manager, strings, the content resolver and
     * the external files directory.
     */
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
     * Returns the first BrowseItemBaseFragment attached to the landing activity; the selection's
     * action mode lives on that fragment.
     */
    static BrowseItemBaseFragment browser(Device device) {
        for (Fragment fragment : device.landing.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BrowseItemBaseFragment) {
                return (BrowseItemBaseFragment) fragment;
            }
        }
        throw new AssertionError("no drive browser");
    }

    /** Long-presses the rows, then picks the action of the selection's menu. */
    static void selectAndPick(Device device, int action, String... names) throws Exception {
        // Long-pressing each matching row adds it to the selection. Names are matched against
        // getPath, so they must be exact entry names in the current folder.
        android.support.v7.widget.RecyclerView list = device.driveList();
        com.telnerex.mobile.edge.adapter.FileBrowseAdapter adapter = (com.telnerex.mobile.edge.adapter.FileBrowseAdapter) list.getAdapter();
        for (String name : names) {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (adapter.getItem(i).getPath().equals(name)) {
                    list.findViewHolderForAdapterPosition(i).itemView.performLongClick();
                }
            }
        }
        // The action mode is read by reflection from the fragment's private actionMode field.
        java.lang.reflect.Field field = BrowseItemBaseFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(browser(device));
        // The title is the count followed by the _selected string, for example "2" plus that
        // string for two names, which proves every long-press landed.
        assertEquals(names.length + device.landing.getString(R.string._selected), mode.getTitle().toString());
        // Runs the menu item as a tap would; the settle afterwards lets the app record its service
        // start.
        mode.getMenu().performIdentifierAction(action, 0);
        Device.settle(10);
    }

    /** Runs the download service the app started until it has handled its intent. */
    static DownloadService runStartedService() throws Exception {
        // Polls up to 40 settles for the service intent the app recorded as started.
        Intent started = null;
        for (int i = 0; i < 40 && started == null; i++) {
            Device.settle(1);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull("the app started the download service", started);
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // Created and given one start command with start id 1, since Robolectric does not run
        // services by itself.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, started).create();
        service.startCommand(0, 1);
        // Waits up to 200 × 50 ms, about ten seconds, for the service to call stopSelf. The main
        // looper is idled on each turn so work the service posts there runs.
        for (int i = 0; i < 200 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // Fails if the service did not stop itself within that time.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        Device.settle(5);
        return service.get();
    }

    /**
     * Flattens the database's download groups for the current user's label into one list. The
     * group keys are dropped, and the order follows the map's values.
     */
    static List<DownloadItem> downloads() {
        List<DownloadItem> all = new ArrayList<>();
        Map<String, List<DownloadItem>> groups = new DownloadDatabase(RuntimeEnvironment.getApplication()).getAllDownloads(CurrentUserCache.getCurrentUser().getLabel());
        for (List<DownloadItem> group : groups.values()) {
            all.addAll(group);
        }
        return all;
    }

    @Test
    public void severalFilesDownloadThroughTheServiceWithItsNotification() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        device.open("Drive");
        device.tap("Documents");
        selectAndPick(device, R.id.menu_browse_download, "plans.txt", "readme.txt");
        runStartedService();

        // Looks up the completion notification by the id the service posts it under. Its text must
        // begin with "2", one count for both files.
        Notification done = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1231245);
        assertEquals(context.getString(R.string.downloaded_from_edge), shadowOf(done).getContentTitle().toString());
        assertTrue(shadowOf(done).getContentText().toString(), shadowOf(done).getContentText().toString().startsWith("2" + context.getString(R.string._file_s_downloaded)));
        List<DownloadItem> rows = downloads();
        assertEquals(2, rows.size());
        for (DownloadItem row : rows) {
            assertEquals(DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE, row.getStatus());
            // Each downloaded file must match the server's copy under
            // stubs/server/drive/alice/Documents byte for byte.
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/drive/alice/Documents", row.getLocalPath())), Files.readAllBytes(new File(row.getChecksum()).toPath()));
        }
    }

    /** Starts and creates the download service the app asked for, as the host does; its work is run by {@link #run}. */
    static ServiceController<DownloadService> startedService() throws Exception {
        Intent started = null;
        for (int i = 0; i < 40 && started == null; i++) {
            Device.settle(1);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull("the app started the download service", started);
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(DownloadService.class, started).create();
    }

    /**
     * Sends the start command and waits up to ten seconds for stopSelf; the Device.settle
     * afterwards brings the screens up to date.
     */
    static void run(ServiceController<DownloadService> service) throws Exception {
        service.startCommand(0, 1);
        for (int i = 0; i < 200 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        Device.settle(5);
    }

    /**
     * Returns null when no row has that name; the delete check relies on this.
     */
    static DownloadItem download(String name) {
        for (DownloadItem row : downloads()) {
            if (row.getLocalPath().equals(name)) {
                return row;
            }
        }
        return null;
    }

    /** The Downloads screen's row showing this name. */
    static View row(Device device, String name) throws InterruptedException {
        // Searches only the list's attached child views, so the row must be on screen. Children
        // without a downloadName view are skipped by the null check.
        Device.settle(5);
        PinnedHeaderListView list = device.landing.findViewById(R.id.downloadsListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.downloadName);
            if (title != null && title.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no download row " + name);
    }

    /** Taps a button of the row, picks the action of the menu it shows and confirms. */
    static void act(Device device, String name, int button, int action) throws InterruptedException {
        // Taps the row's button, then reads the popup window's content as a LinearLayout of
        // TextViews and clicks each one whose text is the action's string.
        row(device, name).findViewById(button).performClick();
        LinearLayout menu = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        boolean picked = false;
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (((TextView) menu.getChildAt(i)).getText().toString().equals(device.landing.getString(action))) {
                menu.getChildAt(i).performClick();
                picked = true;
            }
        }
        // Fails if the popup offered no such action.
        assertTrue(device.landing.getString(action) + " offered", picked);
        Device.settle(2);
        // Some actions confirm in an AlertDialog. It is accepted only if the latest dialog is one
        // and is still showing, so an earlier, closed dialog is not clicked again.
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        if (confirm instanceof AlertDialog && confirm.isShowing()) {
            ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        Device.settle(5);
    }

    static byte[] stored(String name) throws Exception {
        return Files.readAllBytes(Paths.get("stubs/server/drive/alice/Documents", name));
    }

    @Test
    public void aDownloadIsCancelledResumedAndDeletedOnTheDownloadsScreen() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        device.open("Drive");
        device.tap("Documents");
        selectAndPick(device, R.id.menu_browse_download, "plans.txt", "readme.txt");
        // The service is created but not yet run, so plans.txt can be cancelled on the Downloads
        // screen while it is still queued.
        ServiceController<DownloadService> service = startedService();
        device.open("Downloads");
        act(device, "plans.txt", R.id.downloadProgressSpinner, R.string.cancel);
        assertEquals(DownloadItem.DownloadStatus.DOWNLOAD_CANCELLED, download("plans.txt").getStatus());
        // Running the service afterwards leaves the cancelled file cancelled and completes only
        // readme.txt.
        run(service);
        assertEquals(DownloadItem.DownloadStatus.DOWNLOAD_CANCELLED, download("plans.txt").getStatus());
        assertEquals(DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE, download("readme.txt").getStatus());

        // Resume records a new service start, which is fetched and run in turn.
        act(device, "plans.txt", R.id.downloadDetails, R.string.resume);
        run(startedService());
        assertEquals(DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE, download("plans.txt").getStatus());
        assertArrayEquals(stored("plans.txt"), Files.readAllBytes(new File(download("plans.txt").getChecksum()).toPath()));

        // The path is taken before the delete so its removal from disk can be checked once the row
        // is gone.
        File readme = new File(download("readme.txt").getChecksum());
        assertTrue(readme.exists());
        act(device, "readme.txt", R.id.downloadDetails, R.string.delete);
        assertEquals(null, download("readme.txt"));
        assertTrue(!readme.exists());
        assertEquals(1, downloads().size());
    }

    /** Ends the app's session on the server, as signing out elsewhere does. */
    private static void endSession() throws Exception {
        // Posts to the server's Logout endpoint with the Authtoken header set from the cached
        // user's getUrl() value, and expects HTTP 200.
        java.net.HttpURLConnection logout = (java.net.HttpURLConnection) new java.net.URL("https://" + server.host() + "/webconsole/RestServlet/Logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("Authtoken", CurrentUserCache.getCurrentUser().getUrl());
        assertEquals(200, logout.getResponseCode());
    }

    @Test
    public void aFailedDownloadIsRetriedOnTheDownloadsScreen() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        device.open("Drive");
        device.tap("Documents");
        selectAndPick(device, R.id.menu_browse_download, "readme.txt");
        // The session ends after the selection is made, so the service's request is refused and
        // the item is recorded as DOWNLOAD_FAILED.
        endSession();
        run(startedService());
        assertEquals(DownloadItem.DownloadStatus.DOWNLOAD_FAILED, download("readme.txt").getStatus());

        // Signing in again gives the retry a valid session.
        device = Device.signIn(server, "alice", "alice-pass", "Drive");
        device.open("Downloads");
        act(device, "readme.txt", R.id.downloadDetails, R.string.retry);
        run(startedService());
        assertEquals(DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE, download("readme.txt").getStatus());
        assertArrayEquals(stored("readme.txt"), Files.readAllBytes(new File(download("readme.txt").getChecksum()).toPath()));
    }

    /** Picks an option of a drive row's options sheet. */
    static void option(Device device, String name, int title) throws InterruptedException {
        // Opens the options sheet of the named row and lays its list out at a fixed 480 by 1600 so
        // every option row gets a view holder. It then clicks the first option whose title matches
        // the string, returns right after that click, and fails if none matched.
        android.support.v7.widget.RecyclerView files = device.driveList();
        com.telnerex.mobile.edge.adapter.FileBrowseAdapter adapter = (com.telnerex.mobile.edge.adapter.FileBrowseAdapter) files.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).getPath().equals(name)) {
                files.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.menu).performClick();
            }
        }
        Device.settle(2);
        FileOptionsSheet sheet = (FileOptionsSheet) device.landing.getSupportFragmentManager().findFragmentByTag("File options");
        android.support.v7.widget.RecyclerView options = sheet.getDialog().findViewById(R.id.rvMenuItems);
        // the sheet's window is not laid out by the test's device: lay its list out as the screen would
        options.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 480, 1600);
        for (int i = 0; i < options.getAdapter().getItemCount(); i++) {
            View option = options.findViewHolderForAdapterPosition(i).itemView;
            TextView text = option.findViewById(R.id.fileOptionTitle);
            if (text != null && text.getText().toString().equals(device.landing.getString(title))) {
                option.performClick();
                Device.settle(2);
                return;
            }
        }
        throw new AssertionError("no option " + device.landing.getString(title));
    }

    @Test
    public void aFileIsExportedToAPickedPlace() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        device.open("Drive");
        device.tap("Documents");
        option(device, "readme.txt", R.string.export_files);
        // Export asks the system where to save through ACTION_CREATE_DOCUMENT, titled with the
        // file's name.
        ShadowActivity.IntentForResult pick = shadowOf(device.landing).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        assertEquals("readme.txt", pick.intent.getStringExtra(Intent.EXTRA_TITLE));

        // the system's picker hands back the place the user picked
        File picked = new File(context.getExternalFilesDir(null), "picked-readme.txt");
        // (its document provider writes the file)
        shadowOf(context.getContentResolver()).registerOutputStreamSupplier(Uri.fromFile(picked), () -> {
            try {
                return new java.io.FileOutputStream(picked);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        });
        // Delivers the picker's result to the activity as RESULT_OK with the picked file's uri.
        shadowOf(device.landing).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Polls up to 40 settles until the success toast shows.
        for (int i = 0; i < 40 && !device.landing.getString(R.string.export_successful).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Device.settle(1);
        }
        assertEquals(device.landing.getString(R.string.export_successful), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(stored("readme.txt"), Files.readAllBytes(picked.toPath()));
    }
}
