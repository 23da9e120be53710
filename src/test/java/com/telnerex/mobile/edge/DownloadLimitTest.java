/*
 * Starts the StandIn server with standin.maxDownloadBytes set to 100 and downloads garden.png,
 * which is larger, through DownloadJobsTest's options-sheet helper. The app must show the
 * too-large toast and record the item as DOWNLOAD_TOO_LARGE.
 */
package com.telnerex.mobile.edge;

import static org.junit.Assert.assertEquals;

import com.telnerex.mobile.base.model.DownloadItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A server that refuses downloads over 100 bytes: the app says the file is too large. */
@RunWith(RobolectricTestRunner.class)
public class DownloadLimitTest {

    private static StandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandIn(3600, "-Dstandin.maxDownloadBytes=100");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Polls up to 40 settles until the latest toast has this text. It does not fail by itself; the
     * assertion after it does.
     */
    private static void waitForToast(String text) throws InterruptedException {
        for (int i = 0; i < 40 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Device.settle(1);
        }
    }

    @Test
    public void aFileOverTheServersLimitIsTooLargeToDownload() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        device.open("Drive");
        device.tap("Photos");
        // garden.png has 261 bytes
        DownloadJobsTest.option(device, "garden.png", R.string.download);
        String tooLarge = device.landing.getString(R.string._download_size_too_large);
        waitForToast(tooLarge);
        assertEquals(tooLarge, ShadowToast.getTextOfLatestToast());
        assertEquals(DownloadItem.DownloadStatus.DOWNLOAD_TOO_LARGE, DownloadJobsTest.download("garden.png").getStatus());
    }
}
