/*
 * Compares the images Glide loads with the PNG stored on disk for the server. The Photos folder's
 * row thumbnail must have the same centre pixel as garden.png. The Photos & videos screen must
 * list that one image in its grid and open it in PreviewActivity. The class runs in native
 * graphics mode so that decoded bitmaps carry pixel data to compare. Each test signs in anew
 * against one server shared by the class, and neither test changes the tree.
 */
package com.telnerex.mobile.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.telnerex.mobile.edge.activity.MediaFragmentActivity;
import com.telnerex.mobile.edge.activity.PreviewActivity;
import com.telnerex.mobile.edge.adapter.BrowseGridAdapter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Thumbnails of the drive's images in the lists, and the drive's Photos & videos gallery. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    private static StandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandIn(3600);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The centre colour of the stand-in's stored picture. */
    private static int storedCentre() throws Exception {
        // Read from the working directory, which is the same file the server hands out for this
        // image.
        byte[] png = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/drive/alice/Photos/garden.png"));
        Bitmap stored = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The centre pixel is at width / 2 and height / 2, so a 64-pixel-wide picture is sampled
        // at column 32.
        return stored.getPixel(stored.getWidth() / 2, stored.getHeight() / 2);
    }

    /** Waits until the view shows a picture loaded from the server (not its placeholder) and gives its centre colour. */
    private static int shownCentre(ImageView view) throws InterruptedException {
        Drawable shown = null;
        // Polls up to 60 settles until the unwrapped drawable is a GlideBitmapDrawable; the
        // placeholder before it never is.
        for (int i = 0; i < 60 && !(shown instanceof GlideBitmapDrawable); i++) {
            Device.settle(1);
            shown = view.getDrawable();
            // Glide fades the picture in over the placeholder
            if (shown instanceof TransitionDrawable) {
                // The last layer is the incoming picture; the earlier one is the placeholder it
                // fades in over.
                shown = ((TransitionDrawable) shown).getDrawable(((TransitionDrawable) shown).getNumberOfLayers() - 1);
            }
            // and keeps the picture's shape inside a wrapper
            shown = shown == null ? null : shown.getCurrent();
        }
        // The message carries the last drawable seen, so a timeout shows what the view held
        // instead.
        assertTrue("a loaded picture: " + shown, shown instanceof GlideBitmapDrawable);
        Bitmap picture = ((GlideBitmapDrawable) shown).getBitmap();
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    @Test
    public void theDriveListShowsAnImagesThumbnail() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        device.open("Drive");
        device.tap("Photos");
        RecyclerView list = device.driveList();
        // Photos holds only garden.png, so the first row is the image.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        ImageView thumb = row.findViewById(R.id.browseThumb);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        assertEquals(storedCentre(), shownCentre(thumb));
    }

    @Test
    public void thePhotosAndVideosGalleryListsTheDrivesImagesAndOpensOne() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        // The gallery is opened by its label, which starts a separate activity rather than
        // replacing the drive list.
        device.open(device.landing.getString(R.string.pref_auto_upload_photos_videos));
        Intent started = shadowOf(device.landing).getNextStartedActivity();
        assertEquals(MediaFragmentActivity.class.getName(), started.getComponent().getClassName());
        MediaFragmentActivity gallery = Robolectric.buildActivity(MediaFragmentActivity.class, started).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.rvItems);
        // Polls up to 40 settles for a grid adapter with at least one item.
        for (int i = 0; i < 40 && (grid.getAdapter() == null || grid.getAdapter().getItemCount() == 0); i++) {
            Device.settle(1);
        }
        BrowseGridAdapter adapter = (BrowseGridAdapter) grid.getAdapter();
        // Exactly one image is in the drive, and it is the one in Photos.
        assertEquals(1, adapter.getItemCount());
        assertEquals("garden.png", adapter.getItem(0).getPath());
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Device.settle(5);
        Intent preview = shadowOf(gallery).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        PreviewActivity screen = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get();
        ImageView image = null;
        for (int i = 0; i < 40; i++) {
            Device.settle(1);
            image = screen.findViewById(R.id.previewImageView);
            // Stops early once the preview's drawable is 64 pixels wide. The assertion after the
            // loop repeats the check, so a timeout fails there.
            if (image != null && image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 64) {
                break;
            }
        }
        assertNotNull(image);
        assertEquals(64, image.getDrawable().getIntrinsicWidth());
    }
}
