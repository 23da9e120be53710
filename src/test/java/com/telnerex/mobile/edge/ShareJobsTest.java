/*
 * Walks share jobs through the app's own screens against a StandIn server made fresh for each test
 * and stopped after it, so shares made in one test do not carry into the other. signIn, switchTo
 * and screen bring a user to the drive, or to a screen started from a drive row's options. click,
 * yes and refreshed act as a person would and then run Device.settle, while text, texts and listed
 * read what the screens show. The first test shares Documents with bob, makes him an editor,
 * checks both users' lists and has bob leave. The second puts a password and expiry on the
 * folder's public link, opens it as bob from that link, then removes it as alice.
 */
package com.telnerex.mobile.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.telnerex.mobile.base.browse.EdgeDriveClient;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.browse.ShareFolderService;
import com.telnerex.mobile.base.database.ShareDatabaseHelper;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.sharing.SharedItem;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.edge.activity.LandingPageListActivity;
import com.telnerex.mobile.edge.activity.PublicShareDetailsActivity;
import com.telnerex.mobile.edge.activity.ShareNewUsersActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The share jobs through their screens: share a drive folder with a person, its public link, the shared lists. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

    private StandIn server;
    /**
     * The Robolectric application; strings, preferences, the share database and the clients in
     * these tests are all built from it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = new StandIn(3600);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs in as the sign-in form does, the server's version asked first, and opens the drive. */
    private Device signIn(String login) throws Exception {
        LoginHandler.fetchVersionInfo(context, server.host(), true);
        // Every test account's password is its login followed by "-pass".
        Device device = Device.signIn(server, login, login + "-pass", "Drive");
        device.open("Drive");
        return device;
    }

    /** Another person on this phone: Settings → Sign out, then the sign-in form, and the drive. */
    private Device switchTo(Device signedIn, String login) throws Exception {
        // Signing out through Settings ends the earlier user's session before the next user signs
        // in on the form.
        SettingsTest.tap(SettingsTest.openSettings(signedIn), "logout");
        // the phone's first start showed the tour
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("application_feature_tour_shown", true).commit();
        // The form is built fresh and given 15 settle rounds to finish starting before its fields
        // are filled.
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Device.settle(15);
        ((EditText) form.findViewById(R.id.email)).setText(login);
        ((EditText) form.findViewById(R.id.password)).setText(login + "-pass");
        ((EditText) form.findViewById(R.id.serverURL)).setText(server.host());
        form.findViewById(R.id.sign_in_button).performClick();
        Intent landing = null;
        // Polls up to 100 rounds for the form to start the landing screen; if none is started,
        // null is passed to Device.land.
        for (int i = 0; i < 100 && landing == null; i++) {
            Device.settle(1);
            landing = shadowOf(form).getNextStartedActivity();
        }
        Device device = Device.land(landing, "Drive");
        device.open("Drive");
        return device;
    }

    /** Picks the option of a drive row's options sheet and shows the screen it starts. */
    private static <T extends Activity> T screen(Device device, String name, int option, Class<T> type) throws Exception {
        // The started activity must be of type T before it is built, so picking the wrong option
        // fails here with both class names.
        DownloadJobsTest.option(device, name, option);
        Intent started = shadowOf(device.landing).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        T shown = Robolectric.buildActivity(type, started).setup().get();
        Device.settle(20);
        return shown;
    }

    private static void click(Activity screen, int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        Device.settle(10);
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    private static List<String> texts(LinearLayout rows, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(text(rows.getChildAt(i).findViewById(id)));
        }
        return texts;
    }

    /**
     * Accepts both the support AlertDialog and the platform one, which DatePickerDialog extends;
     * any other dialog type throws ClassCastException.
     */
    private static void yes(Dialog dialog) throws InterruptedException {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        Device.settle(15);
    }

    /** A share list of the side menu, pulled down to refresh as a person does. */
    private static void refreshed(Device device, int title) throws Exception {
        device.open(device.landing.getString(title));
        SwipeRefreshLayout swipe = device.landing.findViewById(R.id.rv_swipe_container);
        // SwipeRefreshLayout offers no public way to fire its listener, so reflection reads the
        // private mListener field and calls onRefresh(), the call a pull gesture ends in. If that
        // field is renamed, this throws NoSuchFieldException.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Device.settle(20);
    }

    /** The names the share's browser lists. */
    private static List<String> listed(Activity screen) {
        ListView rows = screen.findViewById(R.id.browseList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Names come from getPath() of each BackupItem, in adapter order.
            names.add(((BackupItem) rows.getAdapter().getItem(i)).getPath());
        }
        return names;
    }

    @Test
    public void aFolderSharedOnTheShareScreenOpensForBothUntilBobLeavesIt() throws Exception {
        Device alice = signIn("alice");
        ShareNewUsersActivity share = screen(alice, "Documents", R.string.share, ShareNewUsersActivity.class);
        assertEquals("Documents", text(share.findViewById(R.id.itemNameTextView)));
        AutoCompleteTextView user = share.findViewById(R.id.shareTextView);
        // Typing "bo" and settling gives the autocomplete time to load suggestions; the first
        // suggestion is then picked, and later asserts show it was bob.
        user.setText("bo");
        Device.settle(10);
        user.showDropDown();
        // The suggestions appear in the app's latest popup window, whose content view is the list.
        ListView suggested = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        suggested.performItemClick(suggested.getAdapter().getView(0, null, suggested), 0, 0);
        click(share, R.id.shareButton);
        assertEquals(context.getString(R.string.share_operation_successful), ShadowToast.getTextOfLatestToast());

        // opened again, the screen names bob, a viewer, whom alice lets edit
        share = screen(alice, "Documents", R.string.share, ShareNewUsersActivity.class);
        LinearLayout people = share.findViewById(R.id.sharedMembersList);
        assertEquals(Arrays.asList("bob"), texts(people, R.id.userName));
        people.getChildAt(0).performClick();
        Device.settle(2);
        // The access dialog belongs to a DialogFragment whose tag equals the modify_share_settings
        // string.
        Dialog access = ((DialogFragment) share.getSupportFragmentManager().findFragmentByTag(context.getString(R.string.modify_share_settings))).getDialog();
        ((android.widget.RadioButton) access.findViewById(R.id.radioCanEdit)).setChecked(true);
        yes(access);
        // Confirming changes only the row's access text; the shareButton click that follows sends
        // the update, which the update toast confirms.
        assertEquals(Arrays.asList(context.getString(R.string.radio_can_edit)), texts(people, R.id.userAccessType));
        click(share, R.id.shareButton);
        assertEquals(context.getString(R.string.share_update_successful), ShadowToast.getTextOfLatestToast());

        refreshed(alice, R.string.shared_by_me);
        ListView mine = alice.landing.findViewById(R.id.sharedByMeListView);
        // Tapping row 1 of the shared-by-me list opens the shared folder in the landing screen,
        // which must list its two files.
        mine.getAdapter().getView(1, null, mine).performClick();
        Device.settle(20);
        assertEquals(Arrays.asList("plans.txt", "readme.txt"), listed(alice.landing));

        // bob's list is there on first opening, each share once
        Device bob = switchTo(alice, "bob");
        bob.open(context.getString(R.string.shared_with_me));
        RecyclerView shared = bob.landing.findViewById(R.id.rvItems);
        // One row before and after a refresh shows the share is neither missing on first opening
        // nor doubled by the refresh.
        assertEquals(1, shared.getAdapter().getItemCount());
        assertEquals("Documents", text(shared.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.shareItemDisplayName)));
        refreshed(bob, R.string.shared_with_me);
        shared = bob.landing.findViewById(R.id.rvItems);
        assertEquals(1, shared.getAdapter().getItemCount());
        // bob, an editor, makes a folder in it
        ShareRequest documents = new ShareDatabaseHelper(context).getShareModels(false, CurrentUserCache.getCurrentUser()).get(0);
        assertEquals(0, new EdgeDriveClient(context).createShareFolder(documents.version, documents.name, "From Bob").getIndex());
        shared.findViewHolderForAdapterPosition(0).itemView.performClick();
        Device.settle(20);
        assertEquals(Arrays.asList("From Bob", "plans.txt", "readme.txt"), listed(bob.landing));

        bob.open(context.getString(R.string.shared_with_me));
        shared = bob.landing.findViewById(R.id.rvItems);
        // Leaving goes through the row's overflow: the click opens a PopupMenu, and its shadow's
        // listener is called with the leaveShare item as a tap on it would.
        shared.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.leaveShare));
        Device.settle(2);
        yes(ShadowDialog.getLatestDialog());
        // The list empties at once, and it stays empty after a refresh from the server.
        assertEquals(0, shared.getAdapter().getItemCount());
        refreshed(bob, R.string.shared_with_me);
        assertEquals(0, ((RecyclerView) bob.landing.findViewById(R.id.rvItems)).getAdapter().getItemCount());
    }

    @Test
    public void aFoldersLinkTakesAPasswordAndExpiryOpensFromItsShortLinkAndIsRemoved() throws Exception {
        Device alice = signIn("alice");
        PublicShareDetailsActivity link = screen(alice, "Documents", R.string.get_link, PublicShareDetailsActivity.class);
        String url = text(link.findViewById(R.id.publicShareUrl));
        // The public link must point at the server's host with a gtl.do?gid= query.
        assertTrue(url, url.startsWith("https://" + server.host() + "/webconsole/gtl.do?gid="));
        // A ShareRequest holding only version 1 is used to query the folder's link status: named
        // Documents now, and null once the link is removed.
        ShareRequest made = new ShareRequest();
        made.version = 1;
        ShareFolderService service = new ShareFolderService(context, CurrentUserCache.getCurrentUser());
        assertEquals("Documents", service.fetchShareFolderStatus(made).getIdentity().getName());
        click(link, R.id.setPasswordCB);
        // the stand-in asks for link passwords of medium complexity (global-params.csv): one of each kind
        EditText newPassword = link.findViewById(R.id.passwordEditText);
        // "lantern7" has no capital and no symbol, so it is rejected; "Lantern#7qz" has lowercase,
        // uppercase, a digit and a symbol.
        newPassword.setText("lantern7");
        click(link, R.id.updateShare);
        assertEquals(context.getString(R.string.public_share_password_medium_complexity_error), String.valueOf(newPassword.getError()));
        newPassword.setText("Lantern#7qz");
        click(link, R.id.setExpiryCB);
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ((DialogFragment) link.getSupportFragmentManager()
                .findFragmentByTag("Pick a date")).getDialog();
        // The expiry is set one year from today through the date picker fragment tagged "Pick a
        // date"; yes() works on it as a platform AlertDialog.
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        picker.updateDate(nextYear.get(Calendar.YEAR), nextYear.get(Calendar.MONTH), nextYear.get(Calendar.DAY_OF_MONTH));
        yes(picker);
        click(link, R.id.updateShare);
        assertEquals(context.getString(R.string.share_update_successful), ShadowToast.getTextOfLatestToast());
        SharedItem held = service.fetchShareFolderStatus(made);
        assertTrue(held.getSettings().isPasswordSet());
        java.text.DateFormat day = android.text.format.DateFormat.getDateFormat(context);
        // The expiration time is in seconds, so it is multiplied by 1000 to get milliseconds; the
        // comparison goes through the locale's date format, so only the day must match.
        assertEquals(day.format(nextYear.getTime()), day.format(new java.util.Date(held.getSettings().getExpirationTime() * 1000)));
        link = screen(alice, "Documents", R.string.get_link, PublicShareDetailsActivity.class);
        assertTrue(((CheckBox) link.findViewById(R.id.setPasswordCB)).isChecked());
        assertEquals(day.format(nextYear.getTime()), text(link.findViewById(R.id.expirationDateValue)));

        switchTo(alice, "bob");
        // The link is nested as an ACTION_VIEW intent in the browse_from_external_sources extra,
        // the way an outside link reaches the landing screen.
        Intent opening = new Intent().putExtra("browse_from_external_sources", new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        // Submit is disabled while the password is checked; Cancel closes the prompt, and the late answer changes nothing
        LandingPageListActivity cancelled = Robolectric.buildActivity(LandingPageListActivity.class, opening).setup().get();
        Device.settle(10);
        AlertDialog closing = (AlertDialog) ((DialogFragment) cancelled.getSupportFragmentManager().findFragmentByTag("verify_password")).getDialog();
        ((EditText) closing.findViewById(R.id.password)).setText("garden");
        closing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(closing.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        closing.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.settle(10);
        assertFalse(closing.isShowing());

        // A second landing screen built from the same link asks again: a wrong password shows the
        // incorrect message inside the prompt, and the right one lists the folder's files.
        LandingPageListActivity landing = Robolectric.buildActivity(LandingPageListActivity.class, opening).setup().get();
        Device.settle(10);
        Dialog asking = ((DialogFragment) landing.getSupportFragmentManager().findFragmentByTag("verify_password")).getDialog();
        EditText password = asking.findViewById(R.id.password);
        password.setText("garden");
        yes(asking);
        assertEquals(context.getString(R.string.incorrect_share_password), text(asking.findViewById(R.id.responseMessage)));
        password.setText("Lantern#7qz");
        yes(asking);
        Device.settle(10);
        assertEquals(Arrays.asList("plans.txt", "readme.txt"), listed(landing));

        // The landing screen that opened bob's link is wrapped in a Device so switchTo can sign
        // bob out from it.
        alice = switchTo(new Device(landing), "alice");
        link = screen(alice, "Documents", R.string.get_link, PublicShareDetailsActivity.class);
        click(link, R.id.unShare);
        Dialog removing = ShadowDialog.getLatestDialog();
        assertEquals("Documents", text(removing.findViewById(R.id.deleteFileName)));
        yes(removing);
        assertEquals(context.getString(R.string.unshare_operation_successful), ShadowToast.getTextOfLatestToast());
        // After unsharing, the status query for the link returns null.
        assertNull(new ShareFolderService(context, CurrentUserCache.getCurrentUser()).fetchShareFolderStatus(made));
    }
}
