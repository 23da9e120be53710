/*
 * Signs in against a StandIn process whose tokens last 3600 seconds, reads the side menu's titles
 * and opens each one in turn. Titles are checked for presence only, so their order and any extra
 * titles do not matter. Each opened title must either start one of two known activities or leave a
 * fragment in the content frame.
 */
package com.telnerex.mobile.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telnerex.mobile.edge.activity.MediaFragmentActivity;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    /**
     * Shared by the class's one test: started before it and stopped after it.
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
    public void theMenuListsTheDriveAndDevicesAndOpensEveryItem() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "alice-laptop");
        List<String> titles = device.titles();
        for (String expected : new String[]{"alice-laptop", "alice-desktop", "Drive", "Recent", "Trash", "Photos & videos",
                "Shared with me", "Shared by me", "Downloads", "Favorites", "Uploads", "Settings"}) {
            assertTrue(expected + " in " + titles, titles.contains(expected));
        }
        for (String title : titles) {
            device.open(title);
            // Taking the next started intent on every pass drains the queue, so an activity
            // started by one title is not read as another's. Titles other than Settings and Photos
            // & videos are judged only by the fragment found in content_frame.
            Intent started = shadowOf(device.landing).getNextStartedActivity();
            if (title.equals("Settings")) {
                assertEquals(CVSettingsActivity.class.getName(), started.getComponent().getClassName());
            } else if (title.equals("Photos & videos")) {
                assertEquals(MediaFragmentActivity.class.getName(), started.getComponent().getClassName());
            } else {
                assertNotNull(title + " opens a screen", device.landing.getSupportFragmentManager().findFragmentById(R.id.content_frame));
            }
        }
    }
}
