/*
 * Checks that tapping a drive file opens BrowseItemPreviewActivity and that the file's content
 * reaches it: text through the WebView's loadDataWithBaseURL, and an image as a drawable. One
 * StandIn server, created with 3600, serves both tests and is stopped after the class. Each test
 * signs alice in through Device, opens Drive and taps into a folder. It then builds the preview
 * activity itself from the intent the landing screen started, because Robolectric records started
 * activities without launching them.
 */
package com.telnerex.mobile.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.telnerex.mobile.edge.activity.BrowseItemPreviewActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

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
    public void tappingADocumentShowsItsPreview() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        device.open("Drive");
        device.tap("Documents");
        device.tap("readme.txt");
        Intent preview = shadowOf(device.landing).getNextStartedActivity();
        assertEquals(BrowseItemPreviewActivity.class.getName(), preview.getComponent().getClassName());

        BrowseItemPreviewActivity screen = Robolectric.buildActivity(BrowseItemPreviewActivity.class, preview).setup().get();
        WebView page = null;
        // The preview content arrives asynchronously, so this polls up to 40 rounds of
        // Device.settle(1). It stops once the WebView exists and has received data; if all 40
        // rounds pass first, the asserts below fail.
        for (int i = 0; i < 40; i++) {
            Device.settle(1);
            page = screen.findViewById(R.id.previewWebView);
            if (page != null && shadowOf(page).getLastLoadDataWithBaseURL() != null) {
                break;
            }
        }
        assertNotNull(page);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Welcome to the drive."));
    }

    @Test
    public void tappingAnImageShowsTheFullImage() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        device.open("Drive");
        device.tap("Photos");
        device.tap("garden.png");
        BrowseItemPreviewActivity screen = Robolectric.buildActivity(BrowseItemPreviewActivity.class,
                shadowOf(device.landing).getNextStartedActivity()).setup().get();
        android.widget.ImageView image = null;
        // Same polling as for text, ending once the image view holds a drawable.
        for (int i = 0; i < 40; i++) {
            Device.settle(1);
            image = screen.findViewById(R.id.previewImageView);
            if (image != null && image.getDrawable() != null) {
                break;
            }
        }
        assertNotNull(image.getDrawable());
        // 64 is the intrinsic width that the decoded garden.png must report.
        assertEquals(64, image.getDrawable().getIntrinsicWidth());
    }
}
