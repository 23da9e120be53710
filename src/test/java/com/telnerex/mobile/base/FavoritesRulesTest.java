/*
 * Stores favourites through FavoritesDatabase and sorts them with TreeItemComparator, checking
 * that each user sees only their own entries, grouped per client, and that folders come before
 * files under every sort order tried. favorite() builds each entry as a browse list would, turning
 * a BackupItem into a stored entity through CVUtilMethods.toStoredEntity with a session that
 * carries the user id. toCachedItem turns a stored entry back into an item the browser can open.
 */
package com.telnerex.mobile.base;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.telnerex.mobile.base.database.EdgeDatabaseHelper;
import com.telnerex.mobile.base.database.FavoritesDatabase;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.TaskInfo;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.FileSortOrder;
import com.telnerex.mobile.base.util.TreeItemComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the Favorites list: stored per user, grouped by client with folders first, sorted folders first. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A favourite as a browse list stores it: name is the path the browser loads it by, path the name shown. */
    private static TaskInfo favorite(String client, int clientId, String shown, boolean file, long size, long modified, String userGuid) {
        BackupItem item = new BackupItem();
        item.setPath(shown);
        // The name is the client and shown name joined by backslashes, e.g. client Drive and Docs
        // give \Drive\Docs, which the first test reads back after storing.
        item.setName("\\" + client + "\\" + shown);
        item.setParentPath(item.getName());
        item.setFolder(!file);
        item.setTotalBytes(size);
        // setBytes carries the modified time that MODIFIEDDESC sorts by, and setSequence the
        // client id.
        item.setBytes(modified);
        item.setSequence(clientId);
        ViewOptions session = new ViewOptions();
        // The session label is the user id the favourite is stored under, which getAllFavorites
        // filters on.
        session.setLabel(userGuid);
        return CVUtilMethods.toStoredEntity(item, session, client);
    }

    private static List<String> shown(List<TaskInfo> favorites) {
        List<String> names = new ArrayList<>();
        for (TaskInfo favorite : favorites) {
            names.add(favorite.getSourcePath());
        }
        return names;
    }

    @Test
    public void theUsersFavoritesAreGroupedByClientFoldersFirstAndOpenAtTheirPath() {
        new EdgeDatabaseHelper(context).getWritableDatabase().close();
        FavoritesDatabase store = new FavoritesDatabase(context);
        store.addFavorite(favorite("Laptop", 7, "b.txt", true, 1, 1, "u1"));
        store.addFavorite(favorite("Drive", 3, "a.txt", true, 1, 1, "u1"));
        store.addFavorite(favorite("Drive", 3, "Docs", false, 0, 1, "u1"));
        // This u2 entry must not appear in the map for u1.
        store.addFavorite(favorite("Drive", 3, "other.txt", true, 1, 1, "u2"));

        Map<String, List<TaskInfo>> all = store.getAllFavorites("u1");
        // Clients come out in name order, Drive before Laptop, though Laptop was added first.
        assertEquals(Arrays.asList("Drive", "Laptop"), new ArrayList<>(all.keySet()));
        // Within a client, the folder Docs comes before the file a.txt.
        assertEquals(Arrays.asList("Docs", "a.txt"), shown(all.get("Drive")));
        BackupItem opened = CVUtilMethods.toCachedItem(all.get("Drive").get(0));
        assertEquals("\\Drive\\Docs", opened.getName());
        assertEquals(true, opened.isFolder());

        // Removing by a freshly built equal entry deletes one row, reporting 1.
        assertEquals(1, store.removeFavorite(favorite("Drive", 3, "a.txt", true, 1, 1, "u1")));
        assertEquals(Arrays.asList("Docs"), shown(store.getAllFavorites("u1").get("Drive")));
    }

    @Test
    public void sortingKeepsFoldersFirstThenTheChosenOrder() {
        List<TaskInfo> list = new ArrayList<>(Arrays.asList(
                favorite("Drive", 3, "b", true, 10, 2, "u1"),
                favorite("Drive", 3, "z", false, 0, 0, "u1"),
                favorite("Drive", 3, "A", true, 30, 1, "u1"),
                favorite("Drive", 3, "c", true, 20, 3, "u1")));
        Collections.sort(list, new TreeItemComparator(FileSortOrder.NAMEASC));
        // NAMEASC puts the folder z first, then the files A, b and c.
        assertEquals(Arrays.asList("z", "A", "b", "c"), shown(list));
        Collections.sort(list, new TreeItemComparator(FileSortOrder.FILESIZEDESC));
        // By size descending the files go A (30), c (20), b (10), still after the folder.
        assertEquals(Arrays.asList("z", "A", "c", "b"), shown(list));
        Collections.sort(list, new TreeItemComparator(FileSortOrder.MODIFIEDDESC));
        // By modified time descending the files go c (3), b (2), A (1), still after the folder.
        assertEquals(Arrays.asList("z", "c", "b", "A"), shown(list));
    }
}
