/*
 * Checks favourites end to end against one StandIn server shared by the class. A drive folder is
 * marked from its row's options sheet and a file from its preview's menu. The Favorites screen
 * must then list both, open the file in a preview, open the folder in the drive browser, and drop
 * the folder through its row popup. The Favorites list is a PinnedHeaderListView whose adapter
 * mixes section headers with rows. The helpers therefore skip headers, match rows by their
 * display-name text, and first wait for the adapter to fill.
 */
package com.telnerex.mobile.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.telnerex.mobile.base.ui.BaseListAdapter;
import com.telnerex.mobile.base.ui.PinnedHeaderListView;
import com.telnerex.mobile.edge.activity.BrowseItemPreviewActivity;
import com.telnerex.mobile.edge.adapter.FileBrowseAdapter;
import com.telnerex.mobile.edge.fileoptions.FileOptionsSheet;
import com.telnerex.mobile.edge.fragment.BrowseFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Built once for the class rather than per test. With the class's single test, the favourites
     * it adds cannot reach another test.
     */
    private static StandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandIn(3600);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void aDriveFileAndFolderAreMarkedListedOpenedAndRemoved() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        device.open("Drive");
        itemMenu(device, "Photos", "Add to favorites");
        device.tap("Documents");
        device.tap("readme.txt");
        // Tapping readme.txt only records an intent on the landing activity, so the preview is
        // built from that intent and set up by hand before its menu is used.
        BrowseItemPreviewActivity opened = Robolectric.buildActivity(BrowseItemPreviewActivity.class,
                shadowOf(device.landing).getNextStartedActivity()).setup().get();
        // clickMenuItem returns true once the activity handled the favourite item.
        assertTrue(shadowOf(opened).clickMenuItem(R.id.menu_favorite));

        device.open("Favorites");
        PinnedHeaderListView list = device.landing.findViewById(R.id.favoritesListView);
        // Both items marked on two different screens show up in one list, folder first.
        assertEquals(Arrays.asList("Photos", "readme.txt"), rows(list));

        // the file shows in the preview
        tapRow(list, "readme.txt");
        BrowseItemPreviewActivity screen = Robolectric.buildActivity(BrowseItemPreviewActivity.class,
                shadowOf(device.landing).getNextStartedActivity()).setup().get();
        WebView page = null;
        // Polls for up to 40 settles until the preview's WebView exists and has loaded data. The
        // page null check keeps the shadow call from running on a view that is not there yet.
        for (int i = 0; i < 40 && (page == null || shadowOf(page).getLastLoadDataWithBaseURL() == null); i++) {
            Device.settle(1);
            page = screen.findViewById(R.id.previewWebView);
        }
        // The preview's loaded HTML must contain the file's text.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Welcome to the drive."));

        // the folder opens in the drive browser, listing its content
        tapRow(list, "Photos");
        assertTrue(device.landing.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BrowseFragment);
        // The folder opened from Favorites lists its own content, the single garden.png.
        assertEquals(Arrays.asList("garden.png"), Device.names(device.driveList()));

        // removed from the Favorites screen's row menu
        device.open("Favorites");
        list = device.landing.findViewById(R.id.favoritesListView);
        // The row's details button opens a popup window. Its content is taken from the
        // application's latest popup, and the entry's text includes a line break.
        rowView(list, "Photos").findViewById(R.id.favoriteItemDetails).performClick();
        clickText((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Remove from \n favorites");
        Device.settle(10);
        assertEquals(Arrays.asList("readme.txt"), rows(list));
    }

    /** Opens the drive row's options sheet and picks the option with this title. */
    private static void itemMenu(Device device, String name, String option) throws InterruptedException {
        // No scrolling is done here, so the named row must already be laid out; otherwise
        // findViewHolderForAdapterPosition returns null.
        RecyclerView list = device.driveList();
        List<String> names = Device.names(list);
        list.findViewHolderForAdapterPosition(names.indexOf(name)).itemView.findViewById(R.id.menu).performClick();
        Device.settle(2);
        FileOptionsSheet sheet = (FileOptionsSheet) device.landing.getSupportFragmentManager().findFragmentByTag("File options");
        clickText((ViewGroup) sheet.getDialog().findViewById(R.id.rvMenuItems), option);
        Device.settle(2);
    }


    private static BaseListAdapter adapter(PinnedHeaderListView list) throws InterruptedException {
        // Waits up to 40 settles for an adapter with rows. After that it returns whatever is set,
        // which may be null or empty.
        for (int i = 0; i < 40 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Device.settle(1);
        }
        return (BaseListAdapter) list.getAdapter();
    }

    /** The names the Favorites list shows, in order. */
    private static List<String> rows(PinnedHeaderListView list) throws InterruptedException {
        BaseListAdapter adapter = adapter(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (!adapter.isSectionHeader(i)) {
                // getView with a null convert view inflates each row afresh, so rows that are off
                // screen are read too, not only the children on screen.
                rows.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.favoriteItemDisplayName)).getText().toString());
            }
        }
        return rows;
    }

    private static View rowView(PinnedHeaderListView list, String name) throws InterruptedException {
        BaseListAdapter adapter = adapter(list);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (!adapter.isSectionHeader(i)) {
                View row = adapter.getView(i, null, list);
                if (((TextView) row.findViewById(R.id.favoriteItemDisplayName)).getText().toString().equals(name)) {
                    return row;
                }
            }
        }
        throw new AssertionError("no favourite " + name);
    }

    private static void tapRow(PinnedHeaderListView list, String name) throws InterruptedException {
        BaseListAdapter adapter = adapter(list);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (!adapter.isSectionHeader(i)) {
                View row = adapter.getView(i, null, list);
                if (((TextView) row.findViewById(R.id.favoriteItemDisplayName)).getText().toString().equals(name)) {
                    // The click goes through the list with the row's position and the adapter's
                    // id, as a real tap on that row would.
                    list.performItemClick(row, i, adapter.getItemId(i));
                    Device.settle(20);
                    return;
                }
            }
        }
        throw new AssertionError("no favourite " + name);
    }

    private static void clickText(ViewGroup group, String text) {
        if (group instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) group;
            // Measuring and laying the RecyclerView out to 1000 by 3000 gets its rows created and
            // bound, so they are children before the scan.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 3000);
        }
        // Only direct children are checked. A ViewGroup child matches through its fileOptionTitle
        // view, and a plain TextView child through its own text. The first match is clicked.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                TextView title = child.findViewById(R.id.fileOptionTitle);
                if (title != null && title.getText().toString().equals(text)) {
                    child.performClick();
                    return;
                }
            } else if (child instanceof TextView && ((TextView) child).getText().toString().equals(text)) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no option " + text);
    }
}
