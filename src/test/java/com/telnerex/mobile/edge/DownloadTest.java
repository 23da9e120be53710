/*
 * Runs DownloadSingleFileTask on readme.txt directly rather than through a menu. It checks that
 * the app starts an ACTION_VIEW intent, possibly wrapped in a chooser, whose content uri under the
 * app's authority returns the file's text, and that the Downloads screen lists the file. The
 * Downloads adapter's rows are inflated with getView and searched recursively for the name.
 */
package com.telnerex.mobile.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.ui.BaseListAdapter;
import com.telnerex.mobile.base.ui.PinnedHeaderListView;
import com.telnerex.mobile.edge.activity.task.DownloadSingleFileTask;
import com.telnerex.mobile.edge.adapter.FileBrowseAdapter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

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
    public void aDownloadedFileOpensWithAnotherAppAndIsListedInDownloads() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        device.open("Drive");
        device.tap("Documents");
        FileBrowseAdapter rows = (FileBrowseAdapter) device.driveList().getAdapter();
        // Position 1 in Documents is readme.txt, after plans.txt; the next assertion checks this.
        BackupItem readme = rows.getItem(1);
        assertEquals("readme.txt", readme.getPath());

        new DownloadSingleFileTask(device.landing, readme, true, false, true).execute();
        Intent open = null;
        for (int i = 0; i < 40 && open == null; i++) {
            Device.settle(1);
            open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("the file is opened: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), open);
        // A chooser carries the actual view intent in EXTRA_INTENT, so it is unwrapped before the
        // checks.
        Intent view = open.getAction().equals(Intent.ACTION_CHOOSER) ? (Intent) open.getParcelableExtra(Intent.EXTRA_INTENT) : open;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString(), view.getData().toString().startsWith("content://com.telnerex.mobile.edge"));
        assertTrue(view.getData().toString().endsWith("readme.txt"));
        // 21 bytes is the length of "Welcome to the drive.", so one read is compared with exactly
        // that sentence.
        byte[] opened = new byte[21];
        device.landing.getContentResolver().openInputStream(view.getData()).read(opened);
        assertEquals("the other app reads the file", "Welcome to the drive.", new String(opened, "UTF-8"));

        device.open("Downloads");
        PinnedHeaderListView downloads = device.landing.findViewById(R.id.downloadsListView);
        BaseListAdapter adapter = (BaseListAdapter) downloads.getAdapter();
        boolean listed = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Section headers are skipped; every other row is inflated fresh with a null
            // convertView.
            if (!adapter.isSectionHeader(i)) {
                android.view.View row = adapter.getView(i, null, downloads);
                listed |= row.toString() != null && containsText(row, "readme.txt");
            }
        }
        assertTrue("readme.txt is listed in Downloads", listed);
    }

    /**
     * Searches the view tree depth-first for a TextView whose text contains the string, and
     * returns at the first hit.
     */
    private static boolean containsText(android.view.View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (containsText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
