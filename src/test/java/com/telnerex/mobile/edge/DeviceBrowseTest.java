/*
 * Robolectric tests that sign alice in against a StandIn server, open her device "alice-laptop"
 * from the side menu and work its pager, whose tab 0 lists the backup and tab 1 the live device.
 * One server is shared by every test and lives for the whole class. Every step is a tap followed
 * by Device.settle rounds, and every check polls in a bounded loop before asserting, because
 * server replies and list reloads arrive asynchronously. Downloads are checked through the
 * DownloadDatabase record, and uploads by reopening the file in the live tab and comparing its
 * bytes.
 */
package com.telnerex.mobile.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telnerex.mobile.base.database.DownloadDatabase;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.DownloadItem;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.edge.activity.BrowseItemListFragment;
import com.telnerex.mobile.edge.activity.BrowsePagerFragment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A backed-up device opened from the side menu: its backup and its live tab. */
@RunWith(RobolectricTestRunner.class)
public class DeviceBrowseTest {

    private static StandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandIn(3600);
    }

    @AfterClass
    public static void stopServer() {
        // Stopped only after the last test has run.
        server.stop();
    }

    /** The list of a tab of the device's pager (0 backup, 1 live), once the pager has made it. */
    private static ListView tab(Device device, int position) throws InterruptedException {
        // Once a device is opened, its BrowsePagerFragment fills content_frame; the cast throws if
        // any other screen is shown there.
        BrowsePagerFragment pager = (BrowsePagerFragment) device.landing.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ViewPager pages = pager.getView().findViewById(R.id.pager);
        // Waits at most 40 settle rounds for three things in order: the pager's adapter, the tab's
        // fragment and that fragment's view, since each is created lazily after the one before.
        for (int i = 0; i < 40 && (pages.getAdapter() == null || ((BrowsePagerFragment.BrowsePagerAdapter) pages.getAdapter()).getFragmentAt(position) == null
                || ((BrowsePagerFragment.BrowsePagerAdapter) pages.getAdapter()).getFragmentAt(position).getView() == null); i++) {
            Device.settle(1);
        }
        // The tab is selected only after its page exists, so the returned list belongs to a
        // fragment that has a view.
        pages.setCurrentItem(position);
        BrowseItemListFragment page = (BrowseItemListFragment) ((BrowsePagerFragment.BrowsePagerAdapter) pages.getAdapter()).getFragmentAt(position);
        return page.getView().findViewById(R.id.browseList);
    }

    /**
     * Returns an empty list while the adapter is still null, so callers keep waiting instead of
     * failing.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row is taken to be a BackupItem, and its path serves as the shown name.
            names.add(((BackupItem) adapter.getItem(i)).getPath());
        }
        return names;
    }

    /** Waits until the list shows these names. */
    private static void shows(ListView list, String... expected) throws InterruptedException {
        // containsAll ignores extra rows and order, so the wait ends as soon as every expected
        // name is present.
        for (int i = 0; i < 60 && !names(list).containsAll(Arrays.asList(expected)); i++) {
            Device.settle(1);
        }
        // The failure message shows what the list held, next to what was expected.
        assertTrue(names(list) + " shows " + Arrays.asList(expected), names(list).containsAll(Arrays.asList(expected)));
    }

    private static void open(ListView list, String name) throws InterruptedException {
        // indexOf gives -1 for a missing name, so callers make sure the row is shown before
        // opening it.
        int position = names(list).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Device.settle(5);
    }

    /** Opens these folders one below the other. */
    private static void into(ListView list, String... folders) throws InterruptedException {
        // Each folder is awaited before it is tapped, because opening the previous folder reloads
        // the list asynchronously.
        for (String folder : folders) {
            shows(list, folder);
            open(list, folder);
        }
    }

    /** The activity the app starts next (the file opened, a preview), once it does. */
    private static android.content.Intent started() throws InterruptedException {
        android.content.Intent started = null;
        for (int i = 0; i < 60 && started == null; i++) {
            Device.settle(1);
            // getNextStartedActivity consumes the intent, so each call sees the next activity
            // started after the previous one.
            started = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("the app opens it", started);
        return started;
    }

    /** Opens a file of alice's Documents in the live tab: its download, once it opens. */
    private static DownloadItem openLive(Device device, String name) throws InterruptedException {
        // Tab 1 is the live view of the device, not its backup.
        ListView live = tab(device, 1);
        into(live, "C:", "Users", "alice", "Documents");
        shows(live, name);
        open(live, name);
        started();
        // The record is looked up by the signed-in user's label and the file's full path, built
        // with backslashes, such as C:\Users\alice\Documents\draft.txt.
        DownloadItem download = new DownloadDatabase(device.landing).getDownloadModel(CurrentUserCache.getCurrentUser().getLabel(), 21,
                "C:\\Users\\alice\\Documents\\" + name, true, 0);
        // The file is opened only after its download has completed.
        assertEquals(DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE, download.getStatus());
        return download;
    }

    @Test
    public void aDeviceOpensFromTheMenuWithItsBackupAndItsFolders() throws Exception {
        // signIn returns only once the side menu lists the device's row.
        Device device = Device.signIn(server, "alice", "alice-pass", "alice-laptop");
        device.open("alice-laptop");
        ListView backup = tab(device, 0);
        shows(backup, "C:", "Libraries");
        open(backup, "C:");
        shows(backup, "Users");
        open(backup, "Users");
        shows(backup, "alice", "guest");
        // Exactly two rows, so Users holds nothing besides alice and guest.
        assertEquals(2, names(backup).size());

        // the sort dialog's ascending icon of Modified lists the oldest first (report.txt is an hour older)
        open(backup, "alice");
        shows(backup, "Documents");
        open(backup, "Documents");
        shows(backup, "Projects", "budget.csv", "report.txt");
        // The sort dialog is a DialogFragment found by the sort string used as its tag.
        device.landing.getToolbar().getMenu().performIdentifierAction(R.id.menu_sort, 0);
        Device.settle(3);
        ListView sorts = ((android.support.v4.app.DialogFragment) device.landing.getSupportFragmentManager()
                .findFragmentByTag(device.landing.getString(R.string.sort))).getDialog().findViewById(R.id.sortListView);
        // Row 2 is the Modified row; its ascending icon applies that sort directly.
        sorts.getAdapter().getView(2, null, sorts).findViewById(R.id.ascending).performClick();
        Device.settle(15);
        // Exact order: the Projects folder stays first, then report.txt, the older file, before
        // budget.csv.
        assertEquals(Arrays.asList("Projects", "report.txt", "budget.csv"), names(backup));

        // Back goes up a folder
        device.landing.onBackPressed();
        // After Back, alice's folder is shown again, with Desktop, Documents and Pictures.
        shows(backup, "Desktop", "Documents", "Pictures");
        // Back was used for folder navigation, so the activity stays open.
        assertFalse(device.landing.isFinishing());
    }

    @Test
    public void theLiveTabShowsTheDeviceNowAndOpensAFileDownloadedInParts() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "alice-laptop");
        device.open("alice-laptop");
        // draft.txt was written after the last backup: only the live tab has it
        DownloadItem download = openLive(device, "draft.txt");
        // it came in parts of 64 bytes: the last part asked for is part 4
        assertEquals(4, download.getSequence());
        // The parts put together must match the stub file byte for byte; getChecksum holds the
        // local path of the downloaded copy.
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/devices/21/live/C/Users/alice/Documents/draft.txt"))),
                new String(Files.readAllBytes(Paths.get(download.getChecksum()))));
    }

    /** Taps the details icon of the device's row in the side menu. */
    private static void details(Device device, String name) throws InterruptedException {
        // getView builds the row afresh, and tapping its rightPanel opens the device's details
        // rather than its pager.
        device.adapter().getView(device.position(name), null, device.menu).findViewById(R.id.rightPanel).performClick();
        Device.settle(10);
    }

    @Test
    public void aDevicesDetailsShowItsBackupAndPlaceAndItsSearchButtonSearchesIt() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "alice-laptop");
        details(device, "alice-laptop");
        android.view.View shown = device.landing.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        // The expected text goes through the same formatter (1765800000 seconds times 1000 gives
        // milliseconds), so the check holds in any locale.
        assertEquals(com.telnerex.mobile.base.util.DisplayFormatter.getInstance().formatDateTime(1765800000L * 1000),
                ((android.widget.TextView) shown.findViewById(R.id.lastBackupTimeValue)).getText().toString());
        assertEquals("700.00 MB", ((android.widget.TextView) shown.findViewById(R.id.totalBackupSizeValue)).getText().toString());
        assertEquals(android.view.View.VISIBLE, shown.findViewById(R.id.locationDetails).getVisibility());

        // Search opens the device's pager and expands the toolbar search field.
        shown.findViewById(R.id.search).performClick();
        Device.settle(5);
        ListView backup = tab(device, 0);
        android.view.MenuItem search = device.landing.getToolbar().getMenu().findItem(R.id.menu_search);
        assertTrue("the search field is open", search.isActionViewExpanded());
        ((android.support.v7.widget.SearchView) search.getActionView()).setQuery("report", true);
        // A query for "report" leaves report.txt among the backup rows.
        shows(backup, "report.txt");
    }

    @Test
    public void librariesAskForAUserProfileWhosePasswordIsCheckedThenOpenIt() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "alice-laptop");
        device.open("alice-laptop");
        ListView backup = tab(device, 0);
        into(backup, "Libraries");
        android.support.v4.app.DialogFragment picker = null;
        for (int i = 0; i < 40 && picker == null; i++) {
            Device.settle(1);
            // The profile picker belongs to the pager's child fragment manager and is found by its
            // tag.
            picker = (android.support.v4.app.DialogFragment) ((BrowsePagerFragment) device.landing.getSupportFragmentManager()
                    .findFragmentById(R.id.content_frame)).getChildFragmentManager().findFragmentByTag("Pick a User profile");
        }
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) picker.getDialog();
        android.support.v7.widget.RecyclerView profiles = dialog.findViewById(R.id.userProfilesRV);
        for (int i = 0; i < 40 && profiles.getAdapter().getItemCount() == 0; i++) {
            Device.settle(1);
        }
        // Measuring and laying out the RecyclerView makes it create view holders; without this,
        // findViewHolderForAdapterPosition has nothing to return.
        profiles.measure(0, 0);
        profiles.layout(0, 0, 400, 400);
        profiles.findViewHolderForAdapterPosition(0).itemView.performClick();
        android.widget.EditText password = dialog.findViewById(R.id.passwordEditText);
        password.setText("wrong");
        // Confirming sends the chosen profile and password to the server to be checked.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle(10);
        // A wrong password shows the error inside the same dialog, so the dialog is still there
        // for the second attempt.
        assertEquals(device.landing.getString(R.string.invalid_credentials_for_domain_user),
                ((android.widget.TextView) dialog.findViewById(R.id.responseMessage)).getText().toString());

        password.setText("alice-local");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle(10);
        // The correct password stores alice as the selected profile for this device.
        assertEquals("alice", new com.telnerex.mobile.base.database.ProfileStore(device.landing).findSelectedUser(21).getTag());
        // the library's Documents holds what C:\Users\alice\Documents holds: no deleted items, files as files
        into(backup, "Documents");
        shows(backup, "report.txt");
        // Same three rows, in this order, as the Documents folder under C:\Users\alice.
        assertEquals(Arrays.asList("Projects", "budget.csv", "report.txt"), names(backup));
        // Index 2 is report.txt, per the order asserted above.
        BackupItem report = (BackupItem) backup.getAdapter().getItem(2);
        assertFalse(report.isFolder() || report.isDeleted());
    }

    @Test
    public void aDeviceFileOpenedAndChangedOnThePhoneGoesBackToTheDevice() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "alice-laptop");
        device.open("alice-laptop");
        ListView backup = tab(device, 0);
        into(backup, "C:", "Users", "alice", "Documents", "report.txt");
        // The intent that tapping report.txt started is used to build the preview activity by
        // hand.
        android.app.Activity preview = org.robolectric.Robolectric.buildActivity(com.telnerex.mobile.edge.activity.BrowseItemPreviewActivity.class, started()).setup().get();
        Device.settle(5);
        // Downloading from the preview starts a chooser, and the intent it carries holds the Uri
        // of the copy handed to the other app.
        org.robolectric.Shadows.shadowOf(preview).clickMenuItem(R.id.menu_download);
        // the other app edits the copy it was handed
        android.net.Uri handed = ((android.content.Intent) started().getParcelableExtra(android.content.Intent.EXTRA_INTENT)).getData();
        String edited = "figures changed on the phone\n";
        Files.write(Paths.get(handed.getPath().substring(2)), edited.getBytes(java.nio.charset.StandardCharsets.UTF_8));

        // The changed copy is picked up by the upload service, which runUploads runs until it
        // stops itself.
        Device.runUploads();
        // Reading the file back from the live tab proves the edit reached the device.
        assertEquals(edited, new String(Files.readAllBytes(Paths.get(openLive(device, "report.txt").getChecksum()))));
    }

    @Test
    public void aFilePickedInADeviceFolderUploadsIntoTheDevice() throws Exception {
        // The file to upload is written to the app's external files directory before signing in.
        java.io.File minutes = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null), "minutes.txt");
        Files.write(minutes.toPath(), "met on monday\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Device device = Device.signIn(server, "alice", "alice-pass", "alice-laptop");
        device.open("alice-laptop");
        into(tab(device, 0), "C:", "Users", "alice", "Documents");
        // The add sheet's upload row asks the system to pick a file.
        device.add(R.id.uploadImages);
        // The request must be ACTION_GET_CONTENT, the system file picker.
        assertEquals(android.content.Intent.ACTION_GET_CONTENT, started().getAction());
        // the system picker hands the file back to the fragment that asked
        device.landing.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .onActivityResult(1332, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(minutes)));
        // Lets the fragment queue the picked file before the upload service is run.
        Device.settle(5);

        Device.runUploads();
        // The uploaded text must come back unchanged when minutes.txt is opened in the live
        // Documents folder.
        assertEquals("met on monday\n", new String(Files.readAllBytes(Paths.get(openLive(device, "minutes.txt").getChecksum()))));
    }
}
