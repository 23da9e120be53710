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

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drive listing's rules (sort, search, facets, paging) between EdgeDriveClient and the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DriveRulesTest {

    private static com.telnerex.mobile.edge.StandInAccess server;
    private final Context context = RuntimeEnvironment.getApplication();
    private BackupItem2 drive;
    private final AsyncTask<String, Void, ResultSet> task = new AsyncTask<String, Void, ResultSet>() {
        @Override
        protected ResultSet doInBackground(String... strings) {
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
        CurrentUserCache.clearCurrentUser();
        NodeInfo request = new NodeInfo();
        request.setName("alice");
        request.setPath("alice-pass");
        request.setLabel(server.host());
        request.setSelected(true);
        request.setDescription("device-1");
        LoginHandler.login(context, request, false);
        for (BackupItem2 client : new ClientListLoader(context).getClientList(CurrentUserCache.getCurrentUser(), false, true)) {
            if (client.isPinned()) {
                drive = client;
            }
        }
    }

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
        assertEquals(Arrays.asList("Documents", "Photos", "notes.csv"), names(list(false, "", FileSortOrder.NAMEASC, 0, 100, null, null)));
        assertEquals(Arrays.asList("Photos", "Documents", "notes.csv"), names(list(false, "", FileSortOrder.NAMEDESC, 0, 100, null, null)));
        List<String> bySize = names(list(true, "Filename:*", FileSortOrder.FILESIZEDESC, 0, 100, null, null));
        assertEquals(Arrays.asList("garden.png", "readme.txt", "plans.txt", "notes.csv"), bySize);
        List<String> bySizeUp = names(list(true, "Filename:*", FileSortOrder.FILESIZEASC, 0, 100, null, null));
        assertEquals(Arrays.asList("notes.csv", "plans.txt", "readme.txt", "garden.png"), bySizeUp);
    }

    @Test
    public void aSearchFindsFilesByPartOfTheirNameAndOffersTheirTypes() {
        assertEquals(Arrays.asList("readme.txt"), names(list(true, "read", FileSortOrder.NAMEASC, 0, 100, null, null)));

        ResultSet all = list(true, "Filename:*", FileSortOrder.NAMEASC, 0, 100, null, null);
        List<String> types = new ArrayList<>();
        for (KeyValue type : all.itemsByKey.get("EXT_NAME")) {
            types.add(type.key);
        }
        assertEquals(Arrays.asList("csv (1)", "png (1)", "txt (2)"), types);

        ResultSet texts = list(true, "Filename:*", FileSortOrder.NAMEASC, 0, 100, Arrays.asList("EXT_NAME"),
                Arrays.asList("<stringParameter name='txt' count='2' selected='1'/>"));
        assertEquals(Arrays.asList("plans.txt", "readme.txt"), names(texts));
    }

    @Test
    public void pagesHoldTheAskedNumberOfRowsAndCountThePages() {
        ResultSet first = list(true, "Filename:*", FileSortOrder.NAMEASC, 0, 3, null, null);
        assertEquals(3, first.items.size());
        assertEquals(4, first.pageIndex);
        assertEquals(2, first.totalCount);
        ResultSet second = list(true, "Filename:*", FileSortOrder.NAMEASC, 3, 3, null, null);
        assertEquals(Arrays.asList("readme.txt"), names(second));
    }
}
