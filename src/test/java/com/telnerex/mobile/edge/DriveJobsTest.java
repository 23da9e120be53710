/*
 * Drives the signed-in drive screen through what a user does with files, on Robolectric, against a
 * new StandIn server for each test. The tests cover making, renaming and deleting a folder through
 * its dialogs, moving and deleting several items at once, a move into a folder's own child,
 * restoring, forever-deleting and emptying the trash, a restore past the quota, tags in the
 * details screen, and the versions of one file. The private helpers turn gestures into view calls.
 * row scrolls the drive list to a name and returns its row. option opens that row's options sheet
 * and clicks an entry by title. select and action work the multi-select bar. confirm, name and
 * pick press the positive button of the newest alert, a named dialog or the folder picker. Each
 * gesture is followed by a Device.settle call before the next lookup or assertion, so the screen's
 * server round trips land first.
 */
package com.telnerex.mobile.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telnerex.mobile.base.browse.EdgeDriveClient;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.DownloadItem;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.edge.adapter.FileBrowseAdapter;
import com.telnerex.mobile.edge.util.DownloadUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The drive's operations and its trash as a user works them: the item's options, its dialogs, the multi-select bar, the trash. */
@RunWith(RobolectricTestRunner.class)
public class DriveJobsTest {

    /** A fresh stand-in for each test: each one changes the tree. */
    private StandIn server;
    /**
     * The application context reads the app's own string resources, so dialog titles, option
     * titles and messages are compared with what the screen really shows rather than with copied
     * text.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = new StandIn(3600);
        // the design library's snackbar queue outlives a test's main looper: a snackbar of the test
        // before would hold the queue, so each test starts with none
        java.lang.reflect.Field queue = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("snackbarManager");
        queue.setAccessible(true);
        // The field is static, since set(null, ...) only works on a static field. Setting it to
        // null drops the whole manager, along with any snackbar still queued from the test before.
        queue.set(null, null);
    }

    @After
    public void stopServer() {
        // Stops the server after every test, pairing with the one built in startServer.
        server.stop();
    }

    /**
     * The names the drive list shows, in adapter order; listed and row both rely on that order
     * matching the adapter's.
     */
    private static List<String> names(Device device) throws InterruptedException {
        return Device.names(device.driveList());
    }

    private static View row(Device device, String name) throws InterruptedException {
        RecyclerView list = device.driveList();
        // indexOf gives -1 for a missing name, and the assertion below turns that into a failure
        // that prints the whole list.
        int position = names(device).indexOf(name);
        assertTrue(name + " in " + names(device), position >= 0);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the list is scrolled there and settled first. Only then can a row far down the list be
        // reached.
        list.scrollToPosition(position);
        Device.settle(1);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's menu button, then the option of that title in the options sheet. */
    private static void option(Device device, String name, String title) throws InterruptedException {
        row(device, name).findViewById(R.id.menu).performClick();
        Device.settle(2);
        // The options sheet is found by its fragment tag, so it must have been shown under "File
        // options" by the time the settle ends.
        DialogFragment sheet = (DialogFragment) device.landing.getSupportFragmentManager().findFragmentByTag("File options");
        RecyclerView options = sheet.getDialog().findViewById(R.id.rvMenuItems);
        // Each entry is scrolled into view and settled before its holder is read, for the same
        // reason as in row. Entries with no title view are passed over, and the first exact title
        // match is clicked.
        for (int i = 0; i < options.getAdapter().getItemCount(); i++) {
            options.scrollToPosition(i);
            Device.settle(1);
            View shown = options.findViewHolderForAdapterPosition(i).itemView;
            TextView text = shown.findViewById(R.id.fileOptionTitle);
            if (text != null && text.getText().toString().equals(title)) {
                shown.performClick();
                Device.settle(2);
                return;
            }
        }
        // Reached only after every entry of the sheet has been checked without a match.
        throw new AssertionError("no option " + title);
    }

    /** Long-presses the first row and taps the others: the multi-select bar. */
    private static void select(Device device, String... names) throws InterruptedException {
        // The long press puts the list into selection mode, and each later plain click adds a row
        // to the selection. A single name gives only the long press; an empty array fails on
        // names[0].
        row(device, names[0]).performLongClick();
        for (int i = 1; i < names.length; i++) {
            row(device, names[i]).performClick();
        }
        Device.settle(2);
    }

    /** Picks the multi-select bar's item (a button, or a row of its overflow). */
    private static void action(Device device, int id) throws InterruptedException {
        // The bar is searched for anywhere under the decor view, since it is drawn over the
        // toolbar rather than inside the drive list.
        View bar = find(device.landing.getWindow().getDecorView(), android.support.v7.widget.ActionBarContextView.class);
        assertTrue("the multi-select bar is up", bar != null && bar.getVisibility() == View.VISIBLE);
        // performIdentifierAction runs the item by its id whether it sits as a button or in the
        // overflow, so no overflow popup has to be opened.
        find(bar, android.support.v7.widget.ActionMenuView.class).getMenu().performIdentifierAction(id, 0);
        Device.settle(10);
    }

    /** Presses Yes in the confirmation. */
    private static void confirm() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The newest dialog must be an AlertDialog with a positive button; the longer settle gives
        // the server call it starts time to finish and the list time to refresh.
        Device.settle(15);
    }

    /** Types the name in the name dialog (new folder or rename) and presses its button. */
    private static TextView name(Device device, String tag, String text) throws InterruptedException {
        // The dialog fragment's tag is the dialog's title string, so callers pass
        // create_folder_dialog_title or rename_file_dialog_title. The returned responseMessage
        // view lets a caller read the error when a name is refused.
        Dialog dialog = ((DialogFragment) device.landing.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ((EditText) dialog.findViewById(R.id.folderEditText)).setText(text);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle(15);
        return dialog.findViewById(R.id.responseMessage);
    }

    /** Whether a snackbar shows this text while the screen's work goes on (it shows for a moment only). */
    private static boolean snackbar(Device device, String text) throws InterruptedException {
        // Polls for at most 30 settles. On a match it settles 10 more before returning, so the
        // action behind the snackbar has finished before the caller checks the list.
        for (int i = 0; i < 30; i++) {
            Device.settle(1);
            if (shows(device.landing.getWindow().getDecorView(), text)) {
                Device.settle(10);
                return true;
            }
        }
        return false;
    }

    /**
     * A depth-first search for a TextView whose whole text equals the given one; a partial match
     * does not count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The drive client the browse screen works on. */
    private static BackupItem2 drive(Device device) throws Exception {
        // clientModel is private to BrowseItemBaseFragment, so it is read by reflection from the
        // fragment in content_frame. That fragment must be a BrowseItemBaseFragment, or get
        // throws.
        java.lang.reflect.Field client = com.telnerex.mobile.edge.fragment.BrowseItemBaseFragment.class.getDeclaredField("clientModel");
        client.setAccessible(true);
        return (BackupItem2) client.get(device.landing.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    private BackupItem listed(Device device, String name) throws InterruptedException {
        // Takes the adapter item at the index names gives. A missing name passes -1 to getItem.
        return ((FileBrowseAdapter) device.driveList().getAdapter()).getItem(names(device).indexOf(name));
    }

    @Test
    public void aNewFolderIsMadeRenamedAndDeletedThroughItsDialogs() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        device.open("Drive");
        device.add(R.id.folder);
        name(device, context.getString(R.string.create_folder_dialog_title), "Archive");
        assertEquals(Arrays.asList("Archive", "Documents", "Photos", "notes.csv"), names(device));

        device.add(R.id.folder);
        // "photos" is refused because "Photos" exists, so a new name clashes with an existing one
        // even when only the case differs.
        TextView message = name(device, context.getString(R.string.create_folder_dialog_title), "photos");
        assertEquals(context.getString(R.string.existing_item_with_same_name_error), message.getText().toString());

        option(device, "Archive", context.getString(R.string.rename));
        // The refused rename leaves the rename dialog open, which is why the next name call still
        // finds it under the same tag and can retry with "Old papers".
        message = name(device, context.getString(R.string.rename_file_dialog_title), "Documents");
        assertEquals(context.getString(R.string.existing_item_with_same_name_error), message.getText().toString());
        name(device, context.getString(R.string.rename_file_dialog_title), "Old papers");
        assertEquals(Arrays.asList("Documents", "Old papers", "Photos", "notes.csv"), names(device));

        option(device, "Old papers", context.getString(R.string.delete));
        confirm();
        assertEquals(Arrays.asList("Documents", "Photos", "notes.csv"), names(device));
        // A deleted folder leaves the drive list but turns up in Trash.
        device.open("Trash");
        assertEquals(Arrays.asList("Old papers"), names(device));
    }

    /**
     * Depth-first search in child order; returns the first view of the type, the view itself
     * included, or null when none is found.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The folder picker's list, and a tap on its row of this name. */
    private static void pick(Device device, String folder) throws InterruptedException {
        // Settles first so the picker's folder list has loaded. The picker's fragment tag is the
        // move string.
        Device.settle(10);
        Dialog picker = ((DialogFragment) device.landing.getSupportFragmentManager().findFragmentByTag(device.landing.getString(R.string.move))).getDialog();
        ListView folders = picker.findViewById(R.id.browseFolderslistView);
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            // Rows are matched by getPath, which for a top-level folder is compared with its bare
            // name, such as "Documents".
            if (((BackupItem) folders.getAdapter().getItem(i)).getPath().equals(folder)) {
                // getView(i, null, ...) builds a fresh row for the click. The row's position is
                // passed as its id too.
                folders.performItemClick(folders.getAdapter().getView(i, null, folders), i, i);
                Device.settle(10);
                ((AlertDialog) picker).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                Device.settle(15);
                return;
            }
        }
        throw new AssertionError("the picker has no folder " + folder);
    }

    @Test
    public void severalItemsAreMovedAndDeletedAtOnce() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        device.open("Drive");
        select(device, "Photos", "notes.csv");
        action(device, R.id.menu_browse_move);
        pick(device, "Documents");
        // Moving Photos and notes.csv into Documents leaves Documents alone at the top.
        assertEquals(Arrays.asList("Documents"), names(device));

        device.tap("Documents");
        // Inside Documents, the two moved items are listed beside plans.txt and readme.txt.
        assertEquals(Arrays.asList("Photos", "notes.csv", "plans.txt", "readme.txt"), names(device));
        select(device, "notes.csv", "readme.txt");
        action(device, R.id.menu_browse_delete);
        // With two items selected, the confirmation shows the count "2 files" where a single
        // item's name would go.
        assertEquals("2 files", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.deleteFileName)).getText().toString());
        confirm();
        assertEquals(Arrays.asList("Photos", "plans.txt"), names(device));
    }

    @Test
    public void aFolderMovedIntoItsOwnChildGetsTheMessage() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        device.open("Drive");
        BackupItem documents = listed(device, "Documents");
        BackupItem photos = listed(device, "Photos");
        option(device, "Photos", context.getString(R.string.move));
        // meanwhile, on another device, Documents is moved into Photos
        assertEquals(0, new EdgeDriveClient(context).moveFiles(drive(device), photos.getName(), Arrays.asList(documents)).getIndex());
        pick(device, "Documents");
        // Documents now sits inside Photos, so moving Photos into Documents would put a folder
        // into its own child; the toast says so.
        assertEquals(context.getString(R.string.moving_to_child_folder_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTrashRestoresDeletesForeverAndEmpties() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        device.open("Drive");
        device.tap("Documents");
        select(device, "plans.txt", "readme.txt");
        action(device, R.id.menu_browse_delete);
        confirm();

        device.open("Trash");
        // Both deleted files are in the trash, in this order.
        assertEquals(Arrays.asList("plans.txt", "readme.txt"), names(device));
        option(device, "readme.txt", context.getString(R.string.menu_restore));
        assertTrue(snackbar(device, context.getString(R.string.restore_successful_toast)));
        assertEquals(Arrays.asList("plans.txt"), names(device));
        option(device, "plans.txt", context.getString(R.string.delete_from_trash));
        confirm();
        // Deleting the last trash item forever leaves the trash list with no rows.
        assertEquals(0, device.driveList().getAdapter().getItemCount());

        device.open("Drive");
        device.tap("Documents");
        // The restored readme.txt is back in Documents, the folder it was deleted from, while
        // plans.txt is gone for good.
        assertEquals(Arrays.asList("readme.txt"), names(device));
        option(device, "readme.txt", context.getString(R.string.delete));
        confirm();
        device.open("Trash");
        assertEquals(Arrays.asList("readme.txt"), names(device));
        // Empty trash is a toolbar item rather than a row option, so it is run by id. The short
        // settle lets its confirmation appear before confirm presses Yes.
        device.landing.getToolbar().getMenu().performIdentifierAction(R.id.menu_empty_trash, 0);
        Device.settle(2);
        confirm();
        assertEquals(0, device.driveList().getAdapter().getItemCount());
    }

    @Test
    public void aRestoreOverTheQuotaShowsTheQuotaMessage() throws Exception {
        Device device = Device.signIn(server, "frank", "frank-pass", "Drive");
        device.open("Drive");
        select(device, "Reports", "budget.csv");
        action(device, R.id.menu_browse_delete);
        confirm();
        device.open("Trash");
        option(device, "budget.csv", context.getString(R.string.menu_restore));
        assertTrue(snackbar(device, context.getString(R.string.restore_successful_toast)));
        // frank's 120 bytes hold budget.csv (36) but not the report (100) beside it
        option(device, "Reports", context.getString(R.string.menu_restore));
        assertTrue(snackbar(device, context.getString(R.string.restore_failed_quota_exceeded)));
        // The refused restore leaves Reports in the trash.
        assertEquals(Arrays.asList("Reports"), names(device));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFilesDetailsTakeATagThatTheServerKeeps() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        device.open("Drive");
        device.tap("Documents");
        option(device, "plans.txt", context.getString(R.string.details));
        // Settles longer so the details screen has loaded before its views are read.
        Device.settle(15);
        // the drive's folder list belongs to the browser, not to the details (drawn as on a device)
        assertEquals(View.GONE, device.landing.findViewById(R.id.spinner_nav).getVisibility());
        EditText tag = device.landing.findViewById(R.id.etTags);
        tag.setText("taxes");
        device.landing.findViewById(R.id.btSubmit).performClick();
        Device.settle(10);
        // The toast only shows that the app reported success; the reopening below checks that the
        // server kept the tag.
        assertEquals(context.getString(R.string.tag_addition_success), ShadowToast.getTextOfLatestToast());

        // Back returns to the folder the details were opened from
        device.landing.onBackPressed();
        Device.settle(5);
        // Back closes the details without finishing the activity.
        assertFalse(device.landing.isFinishing());
        assertEquals(Arrays.asList("plans.txt", "readme.txt"), names(device));
        assertEquals(View.VISIBLE, device.landing.findViewById(R.id.spinner_nav).getVisibility());
        option(device, "plans.txt", context.getString(R.string.details));
        Device.settle(10);
        // Reopening the details loads the file's tags again, and "taxes" is among them.
        assertTrue(shows(device.landing.findViewById(R.id.existingTagsLayout), "taxes"));

        // Back right after a tag is sent leaves the details before the answer comes: the folder stays
        ((EditText) device.landing.findViewById(R.id.etTags)).setText("receipts");
        device.landing.findViewById(R.id.btSubmit).performClick();
        device.landing.onBackPressed();
        Device.settle(10);
        assertEquals(Arrays.asList("plans.txt", "readme.txt"), names(device));
    }

    @Test
    public void aFileInTwoVersionsListsBothAndEachDownloadsItsOwnBytes() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        device.open("Drive");
        // a newer notes.csv comes in from another device
        String newer = "item,cost\npaper,3\n";
        // Uploads straight through ApiClient rather than through the screen, so the list still
        // shows the old state until the versions view is opened. fileSize is newer.length(), which
        // is 18 for this ASCII text (10 + 8 characters).
        com.telnerex.mobile.base.http.HttpResponse sent = com.telnerex.mobile.base.http.ApiClient.send(context,
                com.telnerex.mobile.base.http.HttpRequest.post(com.telnerex.mobile.base.util.RequestBuilder.buildWebConsoleUrl(context,
                        "/drive/file/upload?path=" + drive(device).getDetail().getCount() + "&fileName=notes.csv&offset=0&fileSize=" + newer.length() + "&isEdgeDrive=1", false), newer));
        // The response body is the failure message; a success reply contains errorCode="0".
        assertTrue(sent.getBody(), sent.getBody().contains("errorCode=\"0\""));

        option(device, "notes.csv", context.getString(R.string.view_versions));
        Device.settle(10);
        RecyclerView list = device.driveList();
        // The versions view reuses the drive list, with one row for each of the two versions.
        assertEquals(2, list.getAdapter().getItemCount());
        List<String> contents = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Each listed version becomes a DownloadItem for the current user and drive. It is
            // then downloaded, and the file at its getChecksum path is read back.
            DownloadItem download = CVUtilMethods.toDownloadItem(((FileBrowseAdapter) list.getAdapter()).getItem(i), CurrentUserCache.getCurrentUser(), drive(device));
            assertEquals(DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE, new DownloadUtils().downloadFile(download, context, null));
            contents.add(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(download.getChecksum()))));
        }
        // The first row holds the newer upload and the second holds the bytes of the stored
        // notes.csv, so the versions are listed newest first.
        assertEquals(Arrays.asList(newer, new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/drive/alice/notes.csv")))), contents);
    }
}
