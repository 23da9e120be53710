/*
 * Runs the app's handlers end to end against a local server that StandInAccess.start() brings up
 * once for the class and stops afterwards. Before each test the cached user is cleared,
 * LoginHandler signs in, and the client list is searched for the entry every test then browses.
 * The browse helper fixes most arguments of browseWithCache, and names, named, seed and downloaded
 * turn results and files into strings that the assertions compare.
 */
package com.telnerex.mobile.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import com.telnerex.mobile.base.browse.BrowseListHandler;
import com.telnerex.mobile.base.browse.ClientListLoader;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.browse.UsersHandler;
import com.telnerex.mobile.base.database.ProfileStore;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.DownloadItem;
import com.telnerex.mobile.base.model.NodeInfo;
import com.telnerex.mobile.base.model.ResultSet;
import com.telnerex.mobile.base.model.Setting;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.base.util.FileSortOrder;
import com.telnerex.mobile.edge.util.DownloadUtils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of a backed-up device between the app's handlers and the stand-in: browse, versions, deleted items, downloads, profiles. */
@RunWith(RobolectricTestRunner.class)
public class DevicesRulesTest {

    private static com.telnerex.mobile.edge.StandInAccess server;
    private final Context context = RuntimeEnvironment.getApplication();
    private BackupItem2 laptop;
    /**
     * Never executed here; this and downloading are only handed to the handlers as their task
     * argument, and both doInBackground bodies return null.
     */
    private final AsyncTask<String, Void, ResultSet> task = new AsyncTask<String, Void, ResultSet>() {
        @Override
        protected ResultSet doInBackground(String... strings) {
            return null;
        }
    };
    private final AsyncTask<Void, Void, DownloadItem> downloading = new AsyncTask<Void, Void, DownloadItem>() {
        @Override
        protected DownloadItem doInBackground(Void... voids) {
            return null;
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        server = com.telnerex.mobile.edge.StandInAccess.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void signedIn() {
        // Clearing first makes each test log in afresh instead of reusing a user cached by an
        // earlier test.
        CurrentUserCache.clearCurrentUser();
        NodeInfo request = new NodeInfo();
        request.setName("alice");
        request.setPath("alice-pass");
        request.setLabel(server.host());
        request.setSelected(true);
        request.setDescription("device-1");
        LoginHandler.login(context, request, false);
        // If no client's name matches, laptop stays null, and tests that call
        // laptop.getItemState() fail with a NullPointerException.
        for (BackupItem2 client : new ClientListLoader(context).getClientList(CurrentUserCache.getCurrentUser(), false, true)) {
            if (client.getName().equals("alice-laptop")) {
                laptop = client;
            }
        }
    }

    /**
     * Only the folder path, the deleted-items flag, the sort order, the page start and size, and
     * the versions and live flags vary; every other argument stays fixed for each browse.
     */
    private ResultSet browse(String path, boolean showDeleted, FileSortOrder order, int start, int size, boolean versions, boolean live) {
        return new BrowseListHandler(context).browseWithCache(laptop, false, "", CurrentUserCache.getCurrentUser().getLabel(), showDeleted, path,
                start, size, task, true, "fileSystem", null, null, false, false, order, versions, live, 0, CurrentUserCache.getCurrentUser(), 0, false, "");
    }

    private static List<String> names(ResultSet result) {
        List<String> names = new ArrayList<>();
        for (BackupItem item : result.items) {
            // The deleted marker lets one list comparison check both the order and which entries
            // are flagged as deleted.
            names.add(item.getPath() + (item.isDeleted() ? " (deleted)" : ""));
        }
        return names;
    }

    private static BackupItem named(ResultSet result, String name) {
        for (BackupItem item : result.items) {
            if (item.getPath().equals(name)) {
                return item;
            }
        }
        // Failing with the listed names shows what was there when the expected entry is missing.
        throw new AssertionError(name + " not in " + names(result));
    }

    private static String seed(String path) throws Exception {
        // The path resolves against the working directory, so the seed files are found only when
        // the tests run from the directory that holds stubs.
        return new String(Files.readAllBytes(Paths.get("stubs/server/devices/21", path)));
    }

    private static String downloaded(DownloadItem download) throws Exception {
        return new String(Files.readAllBytes(Paths.get(download.getChecksum())));
    }

    @Test
    public void foldersComeFirstAndPagesHoldTheAskedRows() {
        String documents = "C:\\Users\\alice\\Documents";
        assertEquals(Arrays.asList("Projects", "budget.csv", "report.txt"), names(browse(documents, false, FileSortOrder.NAMEASC, 0, 100, false, false)));
        // Folders stay ahead of files under both orders: sorted by size descending, Projects still
        // leads and report.txt moves ahead of budget.csv.
        assertEquals(Arrays.asList("Projects", "report.txt", "budget.csv"), names(browse(documents, false, FileSortOrder.FILESIZEDESC, 0, 100, false, false)));
        ResultSet first = browse(documents, false, FileSortOrder.NAMEASC, 0, 2, false, false);
        // With two rows asked for, pageIndex holds 3, the number of entries the folder lists, and
        // totalCount holds 2, the number of rows asked for.
        assertEquals(3, first.pageIndex);
        assertEquals(2, first.totalCount);
        // Starting at row 2 with room for two rows returns only the third entry, since the folder
        // has three.
        assertEquals(Arrays.asList("report.txt"), names(browse(documents, false, FileSortOrder.NAMEASC, 2, 2, false, false)));
    }

    @Test
    public void deletedItemsAreListedOnlyWhenAskedAndMarked() {
        String documents = "C:\\Users\\alice\\Documents";
        // With showDeleted, deleted entries are merged into the name order rather than listed
        // after the live ones.
        assertEquals(Arrays.asList("Archive (deleted)", "Projects", "budget.csv", "old-notes.txt (deleted)", "report.txt"),
                names(browse(documents, true, FileSortOrder.NAMEASC, 0, 100, false, false)));
        // Inside a deleted folder, its deleted contents appear even with showDeleted false.
        assertEquals(Arrays.asList("2019-summary.txt (deleted)"), names(browse(documents + "\\Archive", false, FileSortOrder.NAMEASC, 0, 100, false, false)));
    }

    @Test
    public void anOlderVersionDownloadsByteForByte() throws Exception {
        BackupItem report = named(browse("C:\\Users\\alice\\Documents", false, FileSortOrder.NAMEASC, 0, 100, false, false), "report.txt");
        // The versions flag lists the item's versions, and the item's name is passed as the path.
        ResultSet versions = browse(report.getName(), false, FileSortOrder.NONE, 0, 100, true, false);
        assertEquals(3, versions.items.size());
        // The last of the three entries is checked against seed version 1 and the current item
        // against the backup copy, so each download must return its own bytes.
        BackupItem oldest = versions.items.get(2);
        assertEquals(1, oldest.getItemType());
        DownloadItem download = CVUtilMethods.toDownloadItem(oldest, CurrentUserCache.getCurrentUser(), laptop);
        assertEquals(DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE, new DownloadUtils().downloadFile(download, context, downloading));
        assertEquals(seed("versions/C/Users/alice/Documents/report.txt/1"), downloaded(download));

        DownloadItem newest = CVUtilMethods.toDownloadItem(report, CurrentUserCache.getCurrentUser(), laptop);
        assertEquals(DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE, new DownloadUtils().downloadFile(newest, context, downloading));
        assertEquals(seed("backup/C/Users/alice/Documents/report.txt"), downloaded(newest));
    }

    @Test
    public void theLiveDeviceShowsItsChangesAndSendsAFileInParts() throws Exception {
        // The live flag asks the device itself, which lists draft.txt, an entry absent from the
        // backed-up listing in the first test.
        ResultSet live = browse("C:\\Users\\alice\\Documents", false, FileSortOrder.NAMEASC, 0, 100, false, true);
        assertEquals(Arrays.asList("Projects", "budget.csv", "draft.txt", "report.txt"), names(live));
        BackupItem draft = named(live, "draft.txt");
        assertTrue(draft.isShared());
        DownloadItem download = CVUtilMethods.toDownloadItem(draft, CurrentUserCache.getCurrentUser(), laptop);
        assertEquals(DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE, new DownloadUtils().downloadLargeFile(download, context, downloading));
        assertEquals(seed("live/C/Users/alice/Documents/draft.txt"), downloaded(download));
        // the file is longer than one part (64 bytes): the last part asked for is part 4
        assertEquals(4, download.getSequence());
    }

    @Test
    public void aProfileNeedsItsPasswordAndIsReadBack() {
        UsersHandler users = new UsersHandler(context);
        // fetchClientProfiles fills the ProfileStore that the following lines read from.
        assertTrue(users.fetchClientProfiles(laptop.getItemState()));
        ProfileStore store = new ProfileStore(context);
        assertEquals(2, store.getProfiles(laptop.getItemState()).size());
        Setting guest = store.getProfiles(laptop.getItemState()).get(1);
        assertEquals("guest", guest.getTag());
        // The result's index tells the two cases apart: -1 for a wrong password and 0 for the
        // right one.
        assertEquals(-1, users.setDefaultProfile(guest, "wrong", laptop.getItemState()).getIndex());
        assertEquals(0, users.setDefaultProfile(guest, "guest-local", laptop.getItemState()).getIndex());
        // Clearing the store and fetching again shows that the new default was kept by the server,
        // not only in the local store.
        store.clearProfiles();
        users.fetchClientProfiles(laptop.getItemState());
        assertEquals("guest", store.findSelectedUser(laptop.getItemState()).getTag());
    }

    @Test
    public void aNetworkShareAsksForAMachineUser() {
        ResultSet wrong = new BrowseListHandler(context).browseNetworkShare(laptop, CurrentUserCache.getCurrentUser().getLabel(), false,
                "\\\\alice-laptop.example.test\\Public", 0, 100, task, FileSortOrder.NONE, 0, "alice", "nope");
        // The token is also the failure message, so a different server reply is shown if the check
        // fails.
        assertTrue(wrong.token, wrong.token.contains("Access is denied"));
        ResultSet share = new BrowseListHandler(context).browseNetworkShare(laptop, CurrentUserCache.getCurrentUser().getLabel(), false,
                "\\\\alice-laptop.example.test\\Public", 0, 100, task, FileSortOrder.NONE, 0, "alice", "alice-local");
        // With the right machine user, the same path lists the share's single file.
        assertEquals(Arrays.asList("team-rota.txt"), names(share));
    }
}
