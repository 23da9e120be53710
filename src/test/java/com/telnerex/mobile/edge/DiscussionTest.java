/*
 * Drives one drive file's comment thread through the app's screens under Robolectric. The test
 * signs in, opens notes.csv's options sheet and starts CommentsActivity from the intent it
 * records, then adds, replies to, edits and deletes comments, checking the rows each time. One
 * StandIn server is shared by the class: it starts before the test and stops after it. The test
 * also stops the server partway through, so every later step runs without a reachable server. The
 * helpers are used in turn: menu or the floating button opens a dialog, write fills and submits
 * it, and waitFor polls the list until it shows the expected number of rows.
 */
package com.telnerex.mobile.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.telnerex.mobile.edge.activity.CommentsActivity;
import com.telnerex.mobile.edge.fragment.CommentsFragment;
import com.telnerex.mobile.edge.fileoptions.FileOptionsSheet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** A drive file's discussion, worked through the app's screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DiscussionTest {

    /**
     * Shared by every test in the class; created once in startServer and stopped in stopServer, so
     * its data carries over between steps.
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

    /**
     * Polls up to 40 times, settling one unit each time, until the list has an adapter with
     * exactly count rows, then settles two more so the rows are bound. It does not fail on
     * timeout: a list that never reaches count is caught by the caller's next assertion.
     */
    private static void waitFor(RecyclerView list, int count) throws InterruptedException {
        for (int i = 0; i < 40 && (list.getAdapter() == null || list.getAdapter().getItemCount() != count); i++) {
            Device.settle(1);
        }
        Device.settle(2);
    }

    /** The rows' texts, each with its replies line where it shows. */
    private static List<String> rows(RecyclerView list) {
        // Relies on every row being laid out, since findViewHolderForAdapterPosition only returns
        // bound holders. For example, a comment with one reply reads "alice: Second thoughts (1
        // reply)".
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView replies = row.findViewById(R.id.txt_replies);
            // The replies text is added only while its view is VISIBLE, so a comment without
            // replies is just "user: text".
            rows.add(((TextView) row.findViewById(R.id.txt_username)).getText() + ": " + ((TextView) row.findViewById(R.id.txt_comment)).getText()
                    + (replies.getVisibility() == View.VISIBLE ? " (" + replies.getText() + ")" : ""));
        }
        return rows;
    }

    /** Types into the comment dialog shown under this tag and submits it. */
    private static void write(CommentsActivity screen, String tag, String text) throws InterruptedException {
        // Settles first so the dialog fragment opened by the preceding tap is committed and can be
        // found under the tag the caller passes, such as the add_comment string.
        Device.settle(2);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ((EditText) dialog.findViewById(R.id.folderEditText)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button must disable itself once clicked, which keeps the same text from
        // being posted twice.
        assertFalse("a second tap sends nothing more", dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Ten units of settling let the server round trip finish before the next step reads the
        // list.
        Device.settle(10);
    }

    /** Picks an action from a comment row's menu. */
    private static void menu(RecyclerView list, int position, int action) throws InterruptedException {
        // Reads the latest popup from Robolectric's shadow, so this must run right after the
        // click, before any other popup opens.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Checks the action is visible first, so a row whose menu hides reply, edit or delete
        // fails here instead of clicking a hidden item.
        assertTrue(popup.getMenu().findItem(action).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action));
    }

    @Test
    public void aDriveFileIsDiscussedCommentedRepliedEditedAndDeleted() throws Exception {
        // Alice's top folder has three entries, Documents, Photos and notes.csv, so the list is
        // awaited at 3 and position 2 is notes.csv.
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        device.open("Drive");
        RecyclerView files = device.landing.findViewById(R.id.rvItems);
        waitFor(files, 3);
        // notes.csv's options: Comments
        files.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.menu).performClick();
        Device.settle(2);
        FileOptionsSheet sheet = (FileOptionsSheet) device.landing.getSupportFragmentManager().findFragmentByTag("File options");
        RecyclerView options = sheet.getDialog().findViewById(R.id.rvMenuItems);
        // the sheet's window is not laid out by the test's device: lay its list out as the screen would
        options.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 480, 1600);
        // Clicks the option whose title equals the localized Comments string; rows without a
        // fileOptionTitle view are skipped by the null check.
        for (int i = 0; i < options.getAdapter().getItemCount(); i++) {
            View option = options.findViewHolderForAdapterPosition(i).itemView;
            TextView title = option.findViewById(R.id.fileOptionTitle);
            if (title != null && title.getText().toString().equals(device.landing.getString(R.string.comments))) {
                option.performClick();
            }
        }
        // Choosing Comments starts a new activity; Robolectric only records the intent, so the
        // test builds CommentsActivity from it by hand.
        Intent started = shadowOf(device.landing).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), started.getComponent().getClassName());

        CommentsActivity screen = Robolectric.buildActivity(CommentsActivity.class, started).setup().get();
        Device.settle(10);
        // A file with no comments yet shows the empty-discussion layout.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noDiscussionRL).getVisibility());

        RecyclerView list = screen.findViewById(R.id.commentsRV);
        // The floating button opens the add-comment dialog, tagged by the add_comment string,
        // which write then fills.
        screen.getFloatingActionButton().performClick();
        write(screen, screen.getString(R.string.add_comment), "First thoughts");
        waitFor(list, 1);
        screen.getFloatingActionButton().performClick();
        write(screen, screen.getString(R.string.add_comment), "Second thoughts");
        waitFor(list, 2);

        // A reply to the second comment adds no row of its own; it only appears as the "(1 reply)"
        // count on its parent.
        menu(list, 1, R.id.reply);
        write(screen, screen.getString(R.string.reply), "A reply");
        menu(list, 0, R.id.edit);
        write(screen, screen.getString(R.string.edit_comment), "First thoughts, edited");
        assertEquals(Arrays.asList("alice: First thoughts, edited", "alice: Second thoughts (1 reply)"), rows(list));

        // Delete asks for confirmation in an AlertDialog, and its positive button confirms.
        menu(list, 0, R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle(10);
        assertEquals(Arrays.asList("alice: Second thoughts (1 reply)"), rows(list));

        // opened again, the discussion comes back from the server as it was left, also once turned
        ActivityController<CommentsActivity> reopened = Robolectric.buildActivity(CommentsActivity.class, started).setup();
        // A second activity built from the same intent loads the thread again from the server, and
        // recreate() turns it. Exactly one CommentsFragment must exist afterwards, so restoring
        // the screen does not add the fragment twice.
        CommentsActivity again = reopened.recreate().get();
        assertEquals(1, again.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CommentsFragment).count());
        RecyclerView reloaded = again.findViewById(R.id.commentsRV);
        waitFor(reloaded, 1);
        assertEquals(Arrays.asList("alice: Second thoughts (1 reply)"), rows(reloaded));

        // with the server out of reach the delete fails, and the comment stays
        server.stop();
        menu(reloaded, 0, R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle(10);
        // The rows are unchanged because a delete that fails keeps the comment.
        assertEquals(Arrays.asList("alice: Second thoughts (1 reply)"), rows(reloaded));

        // a reply that fails after the screen is turned leaves the turned screen's reply open
        menu(reloaded, 0, R.id.reply);
        Device.settle(2);
        AlertDialog reply = (AlertDialog) ((DialogFragment) again.getSupportFragmentManager().findFragmentByTag(again.getString(R.string.reply))).getDialog();
        ((EditText) reply.findViewById(R.id.folderEditText)).setText("Unsent");
        reply.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Recreating the screen while the reply request is still pending moves the dialog to the
        // new activity. After the request fails, the restored reply dialog must still be showing.
        CommentsActivity turned = reopened.recreate().get();
        Device.settle(10);
        assertTrue(((DialogFragment) turned.getSupportFragmentManager().findFragmentByTag(again.getString(R.string.reply))).getDialog().isShowing());
    }
}
