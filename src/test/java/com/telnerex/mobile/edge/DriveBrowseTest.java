package com.telnerex.mobile.edge;

import static org.junit.Assert.assertEquals;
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
        for (int i = 0; i < 40 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Device.settle(1);
        }
        assertEquals(java.util.Arrays.asList("Documents", "Photos", "notes.csv"), Device.names(list));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Device.settle(20);
        assertEquals(java.util.Arrays.asList("plans.txt", "readme.txt"), Device.names(list));
    }

    @Test
    public void aUserWithoutADriveSetsOneUp() throws Exception {
        Device device = Device.signIn(server, "bob", "bob-pass", "Drive");
        device.open("Drive");
        assertTrue(device.landing.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ConfigureDriveFragment);

        device.landing.findViewById(R.id.getStarted).performClick();
        for (int i = 0; i < 40 && !(device.landing.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BrowseFragment); i++) {
            Device.settle(1);
        }
        assertTrue(device.landing.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BrowseFragment);
        // the menu reloads its clients: the drive now opens the browser
        Device.settle(20);
        device.open("Drive");
        assertTrue(device.landing.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BrowseFragment);
    }
}
