package com.telnerex.mobile.edge;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.model.NodeInfo;
import com.telnerex.mobile.base.ui.BaseListAdapter;
import com.telnerex.mobile.base.ui.PinnedHeaderListView;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.edge.activity.LandingPageListActivity;
import com.telnerex.mobile.edge.service.FetchShareDetailsService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: a signed-in user on the landing screen, working its side menu as a person does. */
final class Device {

    final LandingPageListActivity landing;
    final PinnedHeaderListView menu;

    Device(LandingPageListActivity landing) {
        this.landing = landing;
        this.menu = landing.findViewById(R.id.leftSlideListView);
        // the system runs the share fetch that the landing screen starts
        android.content.Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        if (started != null && started.getComponent().getClassName().equals(FetchShareDetailsService.class.getName())) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            Robolectric.buildIntentService(FetchShareDetailsService.class, started).create().handleIntent();
        }
    }

    /** Lets the app's background work (server calls) finish and the main thread catch up. */
    static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }

    /** Signs in on the stand-in and opens the landing screen once the menu lists the user's clients. */
    static Device signIn(StandIn server, String login, String password, String clientShown) throws Exception {
        freeStorage();
        // LoginActivity sets the app's context at every start of the app
        com.telnerex.mobile.base.util.CVUtilMethods.appContext = RuntimeEnvironment.getApplication();
        CurrentUserCache.clearCurrentUser();
        NodeInfo request = new NodeInfo();
        request.setName(login);
        request.setPath(password);
        request.setLabel(server.host());
        request.setSelected(true);
        request.setDescription("device-1");
        assertTrue(LoginHandler.login(RuntimeEnvironment.getApplication(), request, false).isEnabled());
        return land(null, clientShown);
    }

    /** Starts the landing screen with this intent (null: from the launcher) and waits until the menu lists the client. */
    static Device land(android.content.Intent intent, String clientShown) throws InterruptedException {
        Device device = new Device(Robolectric.buildActivity(LandingPageListActivity.class, intent).setup().get());
        for (int i = 0; i < 60 && !device.titles().contains(clientShown); i++) {
            settle(1);
        }
        return device;
    }

    /** The device has storage free (4 GB), as a phone has. */
    static void freeStorage() {
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 2_000_000, 1_000_000, 1_000_000);
    }

    BaseListAdapter adapter() {
        ListAdapter current = menu.getAdapter();
        return (BaseListAdapter) (current instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) current).getWrappedAdapter() : current);
    }

    String title(int position) {
        return ((TextView) adapter().getView(position, null, menu).findViewById(R.id.tvChild)).getText().toString();
    }

    List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter().getCount(); i++) {
            if (!adapter().isSectionHeader(i)) {
                titles.add(title(i));
            }
        }
        return titles;
    }

    /** The list of the drive browser, once it shows rows. */
    android.support.v7.widget.RecyclerView driveList() throws InterruptedException {
        android.support.v7.widget.RecyclerView list = landing.findViewById(R.id.rvItems);
        for (int i = 0; i < 40 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            settle(1);
        }
        return list;
    }

    /** The names a drive list shows, top to bottom. */
    static List<String> names(android.support.v7.widget.RecyclerView list) {
        com.telnerex.mobile.edge.adapter.FileBrowseAdapter adapter = (com.telnerex.mobile.edge.adapter.FileBrowseAdapter) list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getItem(i).getPath());
        }
        return names;
    }

    /** Taps the drive row showing this name. */
    void tap(String name) throws InterruptedException {
        android.support.v7.widget.RecyclerView list = driveList();
        com.telnerex.mobile.edge.adapter.FileBrowseAdapter adapter = (com.telnerex.mobile.edge.adapter.FileBrowseAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).getPath().equals(name)) {
                list.scrollToPosition(i);
                settle(1);
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                settle(20);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The position of the menu row with this title. */
    int position(String title) {
        for (int i = 0; i < adapter().getCount(); i++) {
            if (!adapter().isSectionHeader(i) && title(i).equals(title)) {
                return i;
            }
        }
        throw new AssertionError("no menu row " + title + " in " + titles());
    }

    /** Taps the menu row with this title. */
    void open(String title) throws InterruptedException {
        int i = position(title);
        menu.performItemClick(adapter().getView(i, null, menu), i, adapter().getItemId(i));
        settle(10);
    }

    /** Taps the add button (+) and picks the row of its sheet with this menu id. */
    void add(int itemId) throws InterruptedException {
        landing.getFab().performClick();
        android.widget.GridView sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) sheet.getAdapter().getItem(i)).getItemId() == itemId) {
                sheet.performItemClick(null, i, itemId);
                settle(2);
                return;
            }
        }
        throw new AssertionError("no sheet row " + itemId);
    }

    /** Runs the upload service once the app starts it, as the host does, until it stops itself. */
    static void runUploads() throws Exception {
        android.content.Intent started = null;
        for (int i = 0; i < 60 && started == null; i++) {
            settle(1);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertTrue("the app started the upload service", started != null
                && started.getComponent().getClassName().equals(com.telnerex.mobile.edge.service.UploadServiceUsedForAutoUpload.class.getName()));
        org.robolectric.android.controller.ServiceController<com.telnerex.mobile.edge.service.UploadServiceUsedForAutoUpload> service =
                Robolectric.buildService(com.telnerex.mobile.edge.service.UploadServiceUsedForAutoUpload.class, started).create();
        service.startCommand(0, 1);
        for (int i = 0; i < 200 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        settle(5);
    }
}
