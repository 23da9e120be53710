/*
 * Drives EdgeDriveClient against a server from StandInAccess, with alice signed in through
 * ShareSteps before each test, and checks listing order, search with type facets, paging, folder
 * operations, the trash and downloads. Most listings go through list(), which fixes the long
 * browse argument list and varies only the search switch, keywords, sort order, paging and facet
 * filters. item() looks up one entry by its shown name in a given folder so that a later operation
 * can act on it. The expected names are those of the server's seeded drive for alice, with
 * Documents, Photos and notes.csv at the top and readme.txt and plans.txt in Documents.
 */
package com.telnerex.mobile.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import com.telnerex.mobile.base.browse.ClientListLoader;
import com.telnerex.mobile.base.browse.EdgeDriveClient;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.KeyValue;
import com.telnerex.mobile.base.model.NodeInfo;
import com.telnerex.mobile.base.model.ResultSet;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.base.util.FileSortOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drive's rules between EdgeDriveClient and the stand-in: listing (sort, search, facets, paging) and operations. */
@RunWith(RobolectricTestRunner.class)
public class DriveRulesTest {

    /** A fresh stand-in for each test, so the operations of one do not change the tree of another. */
    private com.telnerex.mobile.edge.StandInAccess server;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The drive returned by sign-in; its detail count, turned into a string, is the root folder id
     * that list() and root() browse.
     */
    private BackupItem2 drive;
    /**
     * Passed to browse because its signature takes a task; the test never executes it.
     */
    private final AsyncTask<String, Void, ResultSet> task = new AsyncTask<String, Void, ResultSet>() {
        @Override
        protected ResultSet doInBackground(String... strings) {
            return null;
        }
    };

    @After
    public void stopServer() {
        server.stop();
    }

    @Before
    public void signedIn() throws Exception {
        server = com.telnerex.mobile.edge.StandInAccess.start();
        drive = ShareSteps.signIn(context, server.host(), "alice");
    }

    /**
     * Browses the root folder as the current user; find set to true turns the call into a search
     * with keywords as the query, and facets with matching values narrow that search to the chosen
     * facet entries.
     */
    private ResultSet list(boolean find, String keywords, FileSortOrder order, int start, int size, List<String> facets, List<String> values) {
        return new EdgeDriveClient(context).browse(drive, find, keywords, "", CurrentUserCache.getCurrentUser().getLabel(), false,
                String.valueOf(drive.getDetail().getCount()), start, size, task, false, "", facets, values, false, false, order,
                false, false, 0, false, false, false, 0, "");
    }

    private static List<String> names(ResultSet result) {
        List<String> names = new ArrayList<>();
        for (BackupItem item : result.items) {
            names.add(item.getPath());
        }
        return names;
    }

    @Test
    public void foldersComeFirstAndFilesFollowTheAskedOrder() {
        // In a folder listing both folders come first in either name order, while the one file
        // stays last.
        assertEquals(Arrays.asList("Documents", "Photos", "notes.csv"), names(list(false, "", FileSortOrder.NAMEASC, 0, 100, null, null)));
        assertEquals(Arrays.asList("Photos", "Documents", "notes.csv"), names(list(false, "", FileSortOrder.NAMEDESC, 0, 100, null, null)));
        // A search for Filename:* returns the four files and no folders, so they are ordered
        // purely by size.
        List<String> bySize = names(list(true, "Filename:*", FileSortOrder.FILESIZEDESC, 0, 100, null, null));
        assertEquals(Arrays.asList("garden.png", "readme.txt", "plans.txt", "notes.csv"), bySize);
        List<String> bySizeUp = names(list(true, "Filename:*", FileSortOrder.FILESIZEASC, 0, 100, null, null));
        assertEquals(Arrays.asList("notes.csv", "plans.txt", "readme.txt", "garden.png"), bySizeUp);
    }

    @Test
    public void aSearchFindsFilesByPartOfTheirNameAndOffersTheirTypes() {
        // A plain word matches part of a file name: "read" finds readme.txt alone.
        assertEquals(Arrays.asList("readme.txt"), names(list(true, "read", FileSortOrder.NAMEASC, 0, 100, null, null)));

        ResultSet all = list(true, "Filename:*", FileSortOrder.NAMEASC, 0, 100, null, null);
        List<String> types = new ArrayList<>();
        // Each EXT_NAME facet entry has the extension and its count as key, e.g. "txt (2)" for the
        // two text files.
        for (KeyValue type : all.itemsByKey.get("EXT_NAME")) {
            types.add(type.key);
        }
        assertEquals(Arrays.asList("csv (1)", "png (1)", "txt (2)"), types);

        // Selecting the txt entry of EXT_NAME, given in the same stringParameter form, limits the
        // search to the two .txt files.
        ResultSet texts = list(true, "Filename:*", FileSortOrder.NAMEASC, 0, 100, Arrays.asList("EXT_NAME"),
                Arrays.asList("<stringParameter name='txt' count='2' selected='1'/>"));
        assertEquals(Arrays.asList("plans.txt", "readme.txt"), names(texts));
    }

    @Test
    public void pagesHoldTheAskedNumberOfRowsAndCountThePages() {
        // With four files and pages of 3, the first page holds 3 items, pageIndex carries the
        // total of 4 files, and totalCount the number of pages, 2.
        ResultSet first = list(true, "Filename:*", FileSortOrder.NAMEASC, 0, 3, null, null);
        assertEquals(3, first.items.size());
        assertEquals(4, first.pageIndex);
        assertEquals(2, first.totalCount);
        // Starting at row 3 gives the fourth and last file in name order.
        ResultSet second = list(true, "Filename:*", FileSortOrder.NAMEASC, 3, 3, null, null);
        assertEquals(Arrays.asList("readme.txt"), names(second));
    }

    /**
     * Lists a folder by its id in name order, up to 100 entries, and returns the entry whose shown
     * path equals name; if none matches it fails with the names it did find.
     */
    private BackupItem item(String folderGuid, String name) {
        ResultSet listing = new EdgeDriveClient(context).browse(drive, false, "", "", CurrentUserCache.getCurrentUser().getLabel(), false,
                folderGuid, 0, 100, task, false, "", null, null, false, false, FileSortOrder.NAMEASC, false, false, 0, false, false, false, 0, "");
        for (BackupItem item : listing.items) {
            if (item.getPath().equals(name)) {
                return item;
            }
        }
        throw new AssertionError(name + " not in " + names(listing));
    }

    private String root() {
        return String.valueOf(drive.getDetail().getCount());
    }

    @Test
    public void foldersAreCreatedRenamedAndMovedUnderTheNameRules() {
        EdgeDriveClient client = new EdgeDriveClient(context);
        // Creating Archive succeeds with 0; creating the same name a second time returns 3020.
        assertEquals(0, client.createFolder(drive, root() + "\\Archive", true).getIndex());
        assertEquals(3020, client.createFolder(drive, root() + "\\Archive", true).getIndex());

        BackupItem notes = item(root(), "notes.csv");
        // Renaming notes.csv to the name of the existing Documents folder returns the same 3020,
        // while a free name succeeds; the new name is passed with a leading backslash.
        assertEquals(3020, client.renameFile(drive, "\\Documents", notes.getOwner(), notes).getIndex());
        assertEquals(0, client.renameFile(drive, "\\table.csv", notes.getOwner(), notes).getIndex());

        BackupItem documents = item(root(), "Documents");
        BackupItem archive = item(root(), "Archive");
        // The move target is the folder's getName(), the same value item() takes as a folder id.
        assertEquals(0, client.moveFiles(drive, archive.getName(), Arrays.asList(documents)).getIndex());
        // Documents has left the root, and the renamed table.csv is listed after the folders.
        assertEquals(Arrays.asList("Archive", "Photos", "table.csv"), names(list(false, "", FileSortOrder.NAMEASC, 0, 100, null, null)));
        BackupItem moved = item(archive.getName(), "Documents");
        // Moving Archive into Documents, which now sits inside Archive, would put a folder under
        // itself, and the client returns 3001.
        assertEquals(3001, client.moveFiles(drive, moved.getName(), Arrays.asList(item(root(), "Archive"))).getIndex());
    }

    @Test
    public void deletedItemsWaitInTheTrashUntilRestoredOrDeletedForever() {
        EdgeDriveClient client = new EdgeDriveClient(context);
        String documents = item(root(), "Documents").getName();
        BackupItem readme = item(documents, "readme.txt");
        BackupItem plans = item(documents, "plans.txt");
        // Deleting both files leaves the Documents folder itself in the root listing.
        client.deleteFiles(drive, Arrays.asList(readme, plans));
        assertTrue(names(list(false, "", FileSortOrder.NAMEASC, 0, 100, null, null)).contains("Documents"));
        // The trash is browsed with the folder argument "Trash" and one later flag set to true,
        // and it holds both deleted files.
        List<BackupItem> trash = new EdgeDriveClient(context).browse(drive, false, "", "", "", false, "Trash", 0, 100, task, false, "",
                null, null, false, false, FileSortOrder.NAMEASC, false, false, 0, false, true, false, 0, "").items;
        assertEquals(2, trash.size());

        // Restoring index 1 and removing index 0 forever leaves readme.txt back in Documents, as
        // the next assertion shows, so plans.txt was first in the trash listing.
        client.trashOperation(com.telnerex.mobile.base.model.ActionType.RESTORE, drive, Arrays.asList(trash.get(1)));
        client.trashOperation(com.telnerex.mobile.base.model.ActionType.DELETE, drive, Arrays.asList(trash.get(0)));
        assertEquals(Arrays.asList("readme.txt"), names(new EdgeDriveClient(context).browse(drive, false, "", "", "", false, documents, 0, 100, task,
                false, "", null, null, false, false, FileSortOrder.NAMEASC, false, false, 0, false, false, false, 0, "")));
        client.deleteFiles(drive, Arrays.asList(item(documents, "readme.txt")));
        // EMPTY takes no item list and leaves the trash with no entries.
        client.trashOperation(com.telnerex.mobile.base.model.ActionType.EMPTY, drive, null);
        assertEquals(0, new EdgeDriveClient(context).browse(drive, false, "", "", "", false, "Trash", 0, 100, task, false, "",
                null, null, false, false, FileSortOrder.NAMEASC, false, false, 0, false, true, false, 0, "").items.size());
    }

    @Test
    public void aDownloadedFileHoldsTheServersBytes() throws Exception {
        BackupItem readme = item(item(root(), "Documents").getName(), "readme.txt");
        // After the download, the checksum field of this item holds the local file path, which the
        // last assertion reads.
        com.telnerex.mobile.base.model.DownloadItem download = com.telnerex.mobile.base.util.CVUtilMethods.toDownloadItem(readme, CurrentUserCache.getCurrentUser(), drive);
        AsyncTask<Void, Void, com.telnerex.mobile.base.model.DownloadItem> downloading = new AsyncTask<Void, Void, com.telnerex.mobile.base.model.DownloadItem>() {
            @Override
            protected com.telnerex.mobile.base.model.DownloadItem doInBackground(Void... voids) {
                return null;
            }
        };
        assertEquals(com.telnerex.mobile.base.model.DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE,
                new com.telnerex.mobile.edge.util.DownloadUtils().downloadFile(download, context, downloading));
        // Compares the bytes seeded for the server under stubs/server with the bytes written
        // locally.
        assertEquals(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/drive/alice/Documents/readme.txt"))),
                new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(download.getChecksum()))));
    }
}
