/*
 * Browses Alice's drive on the StandIn server through the landing screen. The tests list the top
 * folder, open a folder and go back, search and narrow the results with the facets filter dialog,
 * and lead a user without a drive from ConfigureDriveFragment to a BrowseFragment. Lists are
 * compared through Device.names in display order, so the expectations depend on the server's
 * Documents and Photos folders and its notes.csv file.
 */
package com.telnerex.mobile.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.telnerex.mobile.edge.adapter.FileBrowseAdapter;
import com.telnerex.mobile.edge.fragment.BrowseFragment;
import com.telnerex.mobile.edge.fragment.ConfigureDriveFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriveBrowseTest {

    /**
     * Shared by all tests in the class and stopped once after them.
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
    public void theDriveListsItsTopFolderAndOpensAFolder() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        device.open("Drive");
        RecyclerView list = device.landing.findViewById(R.id.rvItems);
        // Waits up to 40 settles until the adapter exists and has at least one row.
        for (int i = 0; i < 40 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Device.settle(1);
        }
        assertEquals(java.util.Arrays.asList("Documents", "Photos", "notes.csv"), Device.names(list));

        // Position 0 is Documents, whose files are plans.txt and readme.txt.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Device.settle(20);
        assertEquals(java.util.Arrays.asList("plans.txt", "readme.txt"), Device.names(list));

        // Back goes up a folder; at the top it leaves the screen
        device.landing.onBackPressed();
        Device.settle(10);
        assertEquals(java.util.Arrays.asList("Documents", "Photos", "notes.csv"), Device.names(list));
        // The first Back only goes up a folder, so the activity keeps running; the second, at the
        // top, finishes it.
        assertFalse(device.landing.isFinishing());
        device.landing.onBackPressed();
        assertTrue(device.landing.isFinishing());
    }

    /** The toolbar's filter: its dialog's row of this text. */
    private static void filter(Device device, String text) throws InterruptedException {
        device.landing.getToolbar().getMenu().performIdentifierAction(R.id.menu_filter, 0);
        Device.settle(3);
        android.widget.ListView rows = ((android.support.v4.app.DialogFragment) device.landing.getSupportFragmentManager()
                .findFragmentByTag(device.landing.getString(R.string.facets))).getView().findViewById(R.id.leftSlideListView);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            android.view.View row = rows.getAdapter().getView(i, null, rows);
            android.widget.TextView label = row.findViewById(R.id.tvChild);
            if (label != null && label.getText().toString().startsWith(text)) {
                rows.performItemClick(row, i, rows.getAdapter().getItemId(i));
                Device.settle(20);
                return;
            }
        }
        throw new AssertionError("no filter " + text);
    }

    @Test
    public void aSearchIsNarrowedByFileTypeAndBackLeavesIt() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        device.open("Drive");
        android.view.MenuItem search = device.landing.getToolbar().getMenu().findItem(R.id.menu_search);
        // Submitting "e" searches the whole drive, so results include garden.png from inside
        // Photos alongside top-level entries.
        search.expandActionView();
        ((android.support.v7.widget.SearchView) search.getActionView()).setQuery("e", true);
        Device.settle(20);
        assertEquals(java.util.Arrays.asList("Documents", "readme.txt", "garden.png", "notes.csv"), Device.names(device.driveList()));
        // Narrowing to "txt" keeps only readme.txt out of the four results.
        filter(device, "txt");
        assertEquals(java.util.Arrays.asList("readme.txt"), Device.names(device.driveList()));

        // Back leaves the search and returns to the top folder's listing.
        device.landing.onBackPressed();
        Device.settle(10);
        assertEquals(java.util.Arrays.asList("Documents", "Photos", "notes.csv"), Device.names(device.driveList()));
        // Filtering from the top folder still finds garden.png inside Photos.
        filter(device, "Images");
        assertEquals(java.util.Arrays.asList("garden.png"), Device.names(device.driveList()));

        // a folder opened from the results lists its own files, not the search's
        device.landing.onBackPressed();
        Device.settle(10);
        search = device.landing.getToolbar().getMenu().findItem(R.id.menu_search);
        search.expandActionView();
        ((android.support.v7.widget.SearchView) search.getActionView()).setQuery("e", true);
        Device.settle(20);
        // Opening Documents from the results must list the folder's own two files rather than the
        // search hits.
        device.tap("Documents");
        assertEquals(java.util.Arrays.asList("plans.txt", "readme.txt"), Device.names(device.driveList()));
    }

    @Test
    public void aUserWithoutADriveSetsOneUp() throws Exception {
        // bob has no drive yet, so the content frame shows ConfigureDriveFragment.
        Device device = Device.signIn(server, "bob", "bob-pass", "Drive");
        device.open("Drive");
        assertTrue(device.landing.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ConfigureDriveFragment);

        device.landing.findViewById(R.id.getStarted).performClick();
        // Polls up to 40 settles for the setup to replace the frame with a BrowseFragment.
        for (int i = 0; i < 40 && !(device.landing.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BrowseFragment); i++) {
            Device.settle(1);
        }
        assertTrue(device.landing.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BrowseFragment);
        // the menu reloads its clients: the drive now opens the browser
        Device.settle(20);
        // After the reload, opening Drive again must land on the browser instead of the setup
        // screen.
        device.open("Drive");
        assertTrue(device.landing.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BrowseFragment);
    }
}
