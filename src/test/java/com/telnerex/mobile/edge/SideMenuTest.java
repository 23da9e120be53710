package com.telnerex.mobile.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.model.NodeInfo;
import com.telnerex.mobile.base.ui.BaseListAdapter;
import com.telnerex.mobile.base.ui.PinnedHeaderListView;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.edge.activity.LandingPageListActivity;
import com.telnerex.mobile.edge.activity.MediaFragmentActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    private static StandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandIn(3600);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }

    private static List<String> rows(BaseListAdapter adapter, PinnedHeaderListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (!adapter.isSectionHeader(i)) {
                titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.tvChild)).getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void theMenuListsTheDriveAndDevicesAndOpensEveryItem() throws Exception {
        CurrentUserCache.clearCurrentUser();
        NodeInfo request = new NodeInfo();
        request.setName("alice");
        request.setPath("alice-pass");
        request.setLabel(server.host());
        request.setSelected(true);
        request.setDescription("device-1");
        assertTrue(LoginHandler.login(RuntimeEnvironment.getApplication(), request, false).isEnabled());

        LandingPageListActivity landing = Robolectric.buildActivity(LandingPageListActivity.class).setup().get();
        PinnedHeaderListView menu = landing.findViewById(R.id.leftSlideListView);
        BaseListAdapter adapter = null;
        for (int i = 0; i < 60; i++) {
            settle(1);
            ListAdapter current = menu.getAdapter();
            adapter = current instanceof BaseListAdapter ? (BaseListAdapter) current : (BaseListAdapter) ((android.widget.HeaderViewListAdapter) current).getWrappedAdapter();
            if (rows(adapter, menu).contains("alice-laptop")) {
                break;
            }
        }
        List<String> titles = rows(adapter, menu);
        for (String expected : new String[]{"alice-laptop", "alice-desktop", "Drive", "Recent", "Trash", "Photos & videos",
                "Shared with me", "Shared by me", "Downloads", "Favorites", "Uploads", "Settings"}) {
            assertTrue(expected + " in " + titles, titles.contains(expected));
        }

        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.isSectionHeader(position)) {
                continue;
            }
            String title = ((TextView) adapter.getView(position, null, menu).findViewById(R.id.tvChild)).getText().toString();
            menu.performItemClick(adapter.getView(position, null, menu), position, adapter.getItemId(position));
            settle(10);
            Intent started = shadowOf(landing).getNextStartedActivity();
            if (title.equals("Settings")) {
                assertEquals(CVSettingsActivity.class.getName(), started.getComponent().getClassName());
            } else if (title.equals("Photos & videos")) {
                assertEquals(MediaFragmentActivity.class.getName(), started.getComponent().getClassName());
            } else {
                Fragment shown = landing.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                assertNotNull(title + " opens a screen", shown);
            }
        }
    }
}
