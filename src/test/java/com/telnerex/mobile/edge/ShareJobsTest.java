package com.telnerex.mobile.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.telnerex.mobile.base.ShareSteps;
import com.telnerex.mobile.base.browse.EdgeDriveClient;
import com.telnerex.mobile.base.browse.ShareFolderService;
import com.telnerex.mobile.base.browse.UsersHandler;
import com.telnerex.mobile.base.database.ShareDatabaseHelper;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.sharing.Permissions.AccessLevel;
import com.telnerex.mobile.base.sharing.Recipient;
import com.telnerex.mobile.base.sharing.ShareBinding;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.sharing.SharedItem;
import com.telnerex.mobile.base.util.CurrentUserCache;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The share jobs as the app joins them: share with a person, a public link, and work inside a share. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

    private StandIn server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final long nextWeek = System.currentTimeMillis() / 1000 + 7 * 86400;

    @Before
    public void startServer() throws Exception {
        server = new StandIn(3600);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private ShareFolderService service() {
        return new ShareFolderService(context, CurrentUserCache.getCurrentUser());
    }

    /** Bob's "Shared with me", pulled down to refresh as a person does. */
    private RecyclerView bobsSharedWithMe() throws Exception {
        Device bob = Device.signIn(server, "bob", "bob-pass", "Drive");
        bob.open(context.getString(R.string.shared_with_me));
        SwipeRefreshLayout swipe = bob.landing.findViewById(R.id.rv_swipe_container);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Device.settle(20);
        return bob.landing.findViewById(R.id.rvItems);
    }

    @Test
    public void aFolderSharedWithBobIsUnderHisSharedWithMeUntilUnshared() throws Exception {
        BackupItem2 drive = ShareSteps.signIn(context, server.host(), "alice");
        BackupItem documents = ShareSteps.topItem(context, drive, "Documents");
        Recipient bob = new UsersHandler(context).searchUsers("bo").get(0);
        assertEquals("bob", bob.getName());
        assertEquals(0, service().createOrUpdateShareFolder(ShareSteps.share(drive, documents, 0, nextWeek,
                ShareSteps.entry(bob, AccessLevel.VIEW)), true).getIndex());
        ShareRequest kept = new ShareDatabaseHelper(context).getShareModels(true, CurrentUserCache.getCurrentUser()).get(0);
        assertEquals(0, service().createOrUpdateShareFolder(ShareSteps.share(drive, documents, kept.version, nextWeek,
                ShareSteps.entry(bob, AccessLevel.EDIT), ShareSteps.entry(ShareSteps.email("zoe@example.test"), AccessLevel.VIEW)), false).getIndex());

        RecyclerView list = bobsSharedWithMe();
        assertEquals(1, list.getAdapter().getItemCount());
        ShareRequest seen = new ShareDatabaseHelper(context).getShareModels(false, CurrentUserCache.getCurrentUser()).get(0);
        assertEquals("Documents", seen.label);
        assertEquals(AccessLevel.EDIT, seen.accessLevel);
        assertEquals(nextWeek, seen.created);

        ShareSteps.signIn(context, server.host(), "alice");
        assertEquals(0, service().deleteOrLeaveShareFolder(kept, "UNSHARE").getIndex());
        assertEquals(android.view.View.GONE, bobsSharedWithMe().getVisibility());
        assertTrue(new ShareDatabaseHelper(context).getShareModels(false, CurrentUserCache.getCurrentUser()).isEmpty());
    }

    @Test
    public void aPublicLinkIsShortenedTakesAPasswordAndIsRemoved() throws Exception {
        BackupItem2 drive = ShareSteps.signIn(context, server.host(), "alice");
        BackupItem notes = ShareSteps.topItem(context, drive, "notes.csv");
        ShareBinding made = service().createPublicLink(ShareSteps.link(drive, notes, null, null, 0), true);
        assertEquals(0, made.getResult().getIndex());
        ShareRequest link = made.getRequest();
        assertTrue(link.note, link.note.startsWith("/webconsole/gtl.do?gid="));
        String longUrl = service().fetchLongUrl(link.note.substring(link.note.indexOf('=') + 1));
        assertTrue(longUrl, longUrl.contains("shareFolderId=" + link.version) && longUrl.endsWith("&iP=PUBLIC"));

        assertEquals(0, service().createPublicLink(ShareSteps.link(drive, notes, link, "Garden#42x", nextWeek), false).getResult().getIndex());
        SharedItem status = service().fetchShareFolderStatus(link);
        assertTrue(status.getSettings().isPasswordSet());
        assertEquals(nextWeek, status.getSettings().getExpirationTime());

        assertEquals(0, service().deleteOrLeaveShareFolder(link, "UNSHARE").getIndex());
        assertEquals(0, service().fetchShareFolderStatus(link).getIdentity().getId());
    }

    @Test
    public void bobMakesAFolderInAnEditorShareCannotInAViewerShareAndLeavesIt() throws Exception {
        BackupItem2 drive = ShareSteps.signIn(context, server.host(), "alice");
        Recipient bob = new UsersHandler(context).searchUsers("bob").get(0);
        for (String folder : Arrays.asList("Documents", "Photos")) {
            assertEquals(0, service().createOrUpdateShareFolder(ShareSteps.share(drive, ShareSteps.topItem(context, drive, folder), 0, 0,
                    ShareSteps.entry(bob, folder.equals("Documents") ? AccessLevel.EDIT : AccessLevel.VIEW)), true).getIndex());
        }

        ShareSteps.signIn(context, server.host(), "bob");
        List<SharedItem> shares = service().listShareFolders(null, true);
        assertEquals(2, shares.size());
        ShareRequest documents = new ShareDatabaseHelper(context).getShareModels(false, CurrentUserCache.getCurrentUser()).get(0);
        ShareRequest photos = new ShareDatabaseHelper(context).getShareModels(false, CurrentUserCache.getCurrentUser()).get(1);
        assertEquals("Photos", photos.label);
        BackupItem2 inShare = new BackupItem2();
        inShare.setItemState(documents.rank);
        assertEquals(Arrays.asList("plans.txt", "readme.txt"), ShareSteps.names(ShareSteps.list(context, inShare, documents.name, documents.version, null)));
        assertEquals(0, new EdgeDriveClient(context).createShareFolder(documents.version, documents.name, "From Bob").getIndex());
        assertNotEquals(0, new EdgeDriveClient(context).createShareFolder(photos.version, photos.name, "From Bob").getIndex());
        assertEquals(0, service().deleteOrLeaveShareFolder(photos, "LEAVE").getIndex());
        assertEquals(1, service().listShareFolders(null, true).size());

        BackupItem2 aliceDrive = ShareSteps.signIn(context, server.host(), "alice");
        assertEquals(Arrays.asList("From Bob", "plans.txt", "readme.txt"), ShareSteps.names(ShareSteps.list(context, aliceDrive,
                ShareSteps.topItem(context, aliceDrive, "Documents").getName(), 0, "")));
        assertTrue(service().listShareFolders(null, true).get(1).getEntries().isEmpty());
    }

    @Test
    public void aPasswordedLinkOpenedFromOutsideAsksForItsPasswordAndOpens() throws Exception {
        BackupItem2 drive = ShareSteps.signIn(context, server.host(), "alice");
        BackupItem documents = ShareSteps.topItem(context, drive, "Documents");
        ShareRequest link = service().createPublicLink(ShareSteps.link(drive, documents, null, "Garden#42x", 0), true).getRequest();
        String longUrl = service().fetchLongUrl(link.note.substring(link.note.indexOf('=') + 1));

        Device.signIn(server, "bob", "bob-pass", "Drive");
        android.content.Intent opened = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("https://" + server.host() + longUrl));
        com.telnerex.mobile.edge.activity.LandingPageListActivity landing = org.robolectric.Robolectric.buildActivity(
                com.telnerex.mobile.edge.activity.LandingPageListActivity.class,
                new android.content.Intent().putExtra("browse_from_external_sources", opened)).setup().get();
        Device.settle(2);
        android.support.v4.app.DialogFragment asking = (android.support.v4.app.DialogFragment) landing.getSupportFragmentManager()
                .findFragmentByTag("verify_password");
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) asking.getDialog();
        android.widget.EditText password = dialog.findViewById(R.id.password);

        password.setText("garden");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle(10);
        android.widget.TextView message = dialog.findViewById(R.id.responseMessage);
        assertEquals(context.getString(R.string.incorrect_share_password), message.getText().toString());

        password.setText("Garden#42x");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle(20);
        assertTrue(landing.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof com.telnerex.mobile.edge.fragment.BrowseListFragment);
        android.widget.ListView rows = landing.findViewById(R.id.browseList);
        assertEquals(2, rows.getAdapter().getCount());
    }
}
