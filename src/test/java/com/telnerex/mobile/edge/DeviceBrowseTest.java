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
        server.stop();
    }

    /** The list of a tab of the device's pager (0 backup, 1 live), once the pager has made it. */
    private static ListView tab(Device device, int position) throws InterruptedException {
        BrowsePagerFragment pager = (BrowsePagerFragment) device.landing.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ViewPager pages = pager.getView().findViewById(R.id.pager);
        for (int i = 0; i < 40 && (pages.getAdapter() == null || ((BrowsePagerFragment.BrowsePagerAdapter) pages.getAdapter()).getFragmentAt(position) == null
                || ((BrowsePagerFragment.BrowsePagerAdapter) pages.getAdapter()).getFragmentAt(position).getView() == null); i++) {
            Device.settle(1);
        }
        pages.setCurrentItem(position);
        BrowseItemListFragment page = (BrowseItemListFragment) ((BrowsePagerFragment.BrowsePagerAdapter) pages.getAdapter()).getFragmentAt(position);
        return page.getView().findViewById(R.id.browseList);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((BackupItem) adapter.getItem(i)).getPath());
        }
        return names;
    }

    /** Waits until the list shows these names. */
    private static void shows(ListView list, String... expected) throws InterruptedException {
        for (int i = 0; i < 60 && !names(list).containsAll(Arrays.asList(expected)); i++) {
            Device.settle(1);
        }
        assertTrue(names(list) + " shows " + Arrays.asList(expected), names(list).containsAll(Arrays.asList(expected)));
    }

    private static void open(ListView list, String name) throws InterruptedException {
        int position = names(list).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Device.settle(5);
    }

    @Test
    public void aDeviceOpensFromTheMenuWithItsBackupAndItsFolders() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "alice-laptop");
        device.open("alice-laptop");
        ListView backup = tab(device, 0);
        shows(backup, "C:", "Libraries");
        open(backup, "C:");
        shows(backup, "Users");
        open(backup, "Users");
        shows(backup, "alice", "guest");
        assertEquals(2, names(backup).size());

        // the sort dialog's ascending icon of Modified lists the oldest first (report.txt is an hour older)
        open(backup, "alice");
        shows(backup, "Documents");
        open(backup, "Documents");
        shows(backup, "Projects", "budget.csv", "report.txt");
        device.landing.getToolbar().getMenu().performIdentifierAction(R.id.menu_sort, 0);
        Device.settle(3);
        ListView sorts = ((android.support.v4.app.DialogFragment) device.landing.getSupportFragmentManager()
                .findFragmentByTag(device.landing.getString(R.string.sort))).getDialog().findViewById(R.id.sortListView);
        sorts.getAdapter().getView(2, null, sorts).findViewById(R.id.ascending).performClick();
        Device.settle(15);
        assertEquals(Arrays.asList("Projects", "report.txt", "budget.csv"), names(backup));

        // Back goes up a folder
        device.landing.onBackPressed();
        shows(backup, "Desktop", "Documents", "Pictures");
        assertFalse(device.landing.isFinishing());
    }

    @Test
    public void theLiveTabShowsTheDeviceNowAndOpensAFileDownloadedInParts() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "alice-laptop");
        device.open("alice-laptop");
        ListView live = tab(device, 1);
        for (String folder : new String[]{"C:", "Users", "alice", "Documents"}) {
            shows(live, folder);
            open(live, folder);
        }
        // draft.txt was written after the last backup: only the live tab has it
        shows(live, "draft.txt", "report.txt");
        open(live, "draft.txt");
        android.content.Intent opened = null;
        for (int i = 0; i < 60 && opened == null; i++) {
            Device.settle(1);
            opened = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("the file opens once downloaded", opened);
        DownloadItem download = new DownloadDatabase(device.landing).getDownloadModel(CurrentUserCache.getCurrentUser().getLabel(), 21,
                "C:\\Users\\alice\\Documents\\draft.txt", true, 0);
        assertEquals(DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE, download.getStatus());
        // it came in parts of 64 bytes: the last part asked for is part 4
        assertEquals(4, download.getSequence());
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/devices/21/live/C/Users/alice/Documents/draft.txt"))),
                new String(Files.readAllBytes(Paths.get(download.getChecksum()))));
    }
}
