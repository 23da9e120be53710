/*
 * Runs the app under Robolectric as a scripted session on a device. start registers free storage,
 * opens the launcher intent and then performs each action taken from the start.actions property.
 * open builds the activity for an intent, and settle advances the main looper, follows any newly
 * started activity and then pictures the screen. act finds a shown view by its resource id and
 * clicks it, types into it or swipes it. current is the one activity being driven, and pictures
 * numbers the saved images in order.
 */
package com.telnerex.mobile.edge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): plays the device. Robolectric has built the Application named in the
 * manifest; this launches the manifest's launcher activity, starts every activity the app starts,
 * does what -Dstart.actions says (comma-separated: click:ID, type:ID=TEXT, swipe:ID for a pager's
 * next page, back, restart to close the screen and launch the app again) and saves a picture of
 * each screen under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /**
     * The activity in front; open replaces it, and actions and pictures always use it.
     */
    private ActivityController<? extends Activity> current;
    /**
     * Counts the saved pictures so file names sort in screen order: 01-..., 02-...
     */
    private int pictures;

    @Test
    public void start() throws Exception {
        // the device has 4 GB of storage free
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 2_000_000, 1_000_000, 1_000_000);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(launch);
        // Without the property the string is empty and no action runs; blank pieces between commas
        // are skipped.
        String actions = System.getProperty("start.actions", "");
        for (String action : actions.split(",")) {
            if (!action.trim().isEmpty()) {
                act(action.trim());
                // Each action is followed by settling, so the next action works on whatever screen
                // the last one led to.
                settle();
            }
        }
    }

    private void open(Intent intent) throws Exception {
        // The outgoing screen is paused and stopped, and destroyed only if it is finishing; an
        // unfinished one stays alive behind the new one.
        if (current != null) {
            current.pause().stop();
            if (current.get().isFinishing()) {
                current.destroy();
            }
        }
        // The class is loaded from the name in the intent's component, which is why settle only
        // follows intents that have a component.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        current = Robolectric.buildActivity(type, intent).setup();
        settle();
    }

    /**
     * Lets time pass while the app's background work (server calls) runs, follows the activities
     * the app starts, and pictures the screen.
     */
    private void settle() throws Exception {
        // Up to 20 rounds of 500 ms of looper time plus 100 ms of real sleep for background
        // threads, about 12 seconds in all; a started activity ends the loop at once.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent next = shadowOf(current.get()).getNextStartedActivity();
            if (next == null) {
                // Activities can also be started from the application context, so the
                // application's queue is checked when the current activity has none.
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null) {
                // open settles again, so chains of started screens are followed, and only the last
                // screen in a chain is pictured.
                open(next);
                return;
            }
            Thread.sleep(100);
        }
        // Reached only when no new activity started in any round.
        picture();
    }

    private void act(String action) {
        Activity activity = current.get();
        System.out.println("start: " + action + " on " + activity.getClass().getSimpleName());
        // back and restart take no target and return before the colon parsing; every other action
        // has the form verb:target.
        if (action.equals("back")) {
            activity.onBackPressed();
            return;
        }
        if (action.equals("restart")) {
            // restart finishes the screen and starts the launcher intent; the settle after the
            // action opens it and destroys the finished screen.
            activity.finish();
            activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()));
            return;
        }
        String verb = action.substring(0, action.indexOf(':'));
        String target = action.substring(action.indexOf(':') + 1);
        String text = null;
        if (verb.equals("type")) {
            // The text is everything after the first '=', so it may itself contain '='.
            text = target.substring(target.indexOf('=') + 1);
            target = target.substring(0, target.indexOf('='));
        }
        // The target is a resource id name looked up in the app's package; an unknown name yields
        // 0.
        int id = activity.getResources().getIdentifier(target, "id", activity.getPackageName());
        View view = shown(activity.getWindow().getDecorView(), id);
        if (view == null) {
            throw new IllegalStateException("no view " + target + " shown on " + activity.getClass().getSimpleName());
        }
        switch (verb) {
            case "click":
                view.performClick();
                break;
            case "type":
                ((TextView) view).setText(text);
                break;
            case "swipe":
                ViewPager pager = (ViewPager) view;
                // Moves one page forward with smooth scrolling; on the last page ViewPager clamps
                // the index and nothing changes.
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    /**
     * Depth-first search in child order for the first view with the id that is also shown; a
     * hidden match does not stop the search.
     */
    private static View shown(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = shown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void picture() throws IOException {
        View root = current.get().getWindow().getDecorView();
        // The bitmap has the decor view's laid-out size, which follows the w360dp-h640dp-xhdpi
        // qualifier, and NATIVE graphics mode makes the draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Names are the two-digit picture number and the activity's simple name, e.g.
        // 03-LoginActivity.png for the third picture.
        File file = new File(dir, String.format("%02d-%s.png", ++pictures, current.get().getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: saved " + file);
    }
}
