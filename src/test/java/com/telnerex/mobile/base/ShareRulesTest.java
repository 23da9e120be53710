/*
 * Checks sharing through ShareFolderService against a server from StandInAccess: alice shares
 * Documents, then the test signs in as bob to see what he can view and do, switching back to alice
 * where the owner's view matters. sharedWithBob carries out that sequence and returns bob's shares
 * as read from ShareDatabaseHelper after a listShareFolders call. Link passwords are sent
 * Base64-encoded, and the complexity rules for them are checked locally through CVUtilMethods.
 */
package com.telnerex.mobile.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.telnerex.mobile.base.browse.EdgeDriveClient;
import com.telnerex.mobile.base.browse.ShareFolderService;
import com.telnerex.mobile.base.browse.UsersHandler;
import com.telnerex.mobile.base.database.ShareDatabaseHelper;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.sharing.Permissions.AccessLevel;
import com.telnerex.mobile.base.sharing.Permissions.PasswordComplexity;
import com.telnerex.mobile.base.sharing.ShareEntry;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.CurrentUserCache;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules shares rest on, between ShareFolderService and the stand-in: access per recipient, viewers, expiry, link passwords. */
@RunWith(RobolectricTestRunner.class)
public class ShareRulesTest {

    private com.telnerex.mobile.edge.StandInAccess server;
    private final Context context = RuntimeEnvironment.getApplication();
    private BackupItem2 drive;

    @Before
    public void signedIn() throws Exception {
        server = com.telnerex.mobile.edge.StandInAccess.start();
        drive = ShareSteps.signIn(context, server.host(), "alice");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private ShareFolderService service() {
        // Built anew on each call, so it acts for whichever user is current after the latest
        // sign-in.
        return new ShareFolderService(context, CurrentUserCache.getCurrentUser());
    }

    /** Alice shares Documents with bob at this level and expiry; bob signs in and sees his shares. */
    private List<ShareRequest> sharedWithBob(AccessLevel level, long expiry) {
        // bob is found through a user search, while the second recipient is given by email
        // address; both join one share of Documents.
        ShareEntry bob = ShareSteps.entry(new UsersHandler(context).searchUsers("bob").get(0), level);
        service().createOrUpdateShareFolder(ShareSteps.share(drive, ShareSteps.topItem(context, drive, "Documents"), 0, expiry, bob,
                ShareSteps.entry(ShareSteps.email("zoe@example.test"), AccessLevel.VIEW)), true);
        ShareSteps.signIn(context, server.host(), "bob");
        // The listing as bob comes before getShareModels, which reads his shares from the local
        // database.
        service().listShareFolders(null, true);
        return new ShareDatabaseHelper(context).getShareModels(false, CurrentUserCache.getCurrentUser());
    }

    @Test
    public void eachRecipientKeepsTheAccessLevelGivenToThem() {
        assertEquals(AccessLevel.EDIT, sharedWithBob(AccessLevel.EDIT, 0).get(0).accessLevel);
        ShareSteps.signIn(context, server.host(), "alice");
        List<ShareEntry> entries = service().listShareFolders(null, true).get(0).getEntries();
        // Entries come back in the order they were added: bob at EDIT, then the email recipient at
        // VIEW.
        assertEquals(AccessLevel.EDIT, entries.get(0).getPermission());
        assertEquals("zoe@example.test", entries.get(1).getEmail());
        assertEquals(AccessLevel.VIEW, entries.get(1).getPermission());
    }

    @Test
    public void aViewerBrowsesButCannotChangeTheShare() {
        ShareRequest share = sharedWithBob(AccessLevel.VIEW, 0).get(0);
        // A plain share is listed by its name and version with a null password.
        List<BackupItem> items = ShareSteps.list(context, drive, share.name, share.version, null);
        assertEquals(Arrays.asList("plans.txt", "readme.txt"), ShareSteps.names(items));
        EdgeDriveClient client = new EdgeDriveClient(context);
        // As a viewer bob gets nonzero statuses for creating a folder and renaming a file.
        assertNotEquals(0, client.createShareFolder(share.version, share.name, "Mine").getIndex());
        assertNotEquals(0, client.renameShareFile(share.version, items.get(0).getName(), "mine.txt").getIndex());
        // The delete is refused too: both files are still listed afterwards.
        client.deleteShareFiles(drive, items, share.version);
        assertEquals(2, ShareSteps.list(context, drive, share.name, share.version, null).size());
    }

    @Test
    public void anExpiredShareIsGoneForItsRecipientButNotForItsOwner() {
        // An expiry sixty seconds in the past, counted in seconds since the epoch, hides the share
        // from bob, while alice as owner still lists it.
        assertTrue(sharedWithBob(AccessLevel.EDIT, System.currentTimeMillis() / 1000 - 60).isEmpty());
        ShareSteps.signIn(context, server.host(), "alice");
        assertEquals(1, service().listShareFolders(null, true).size());
    }

    @Test
    public void aLinkWithAPasswordOpensOnlyWithIt() {
        BackupItem documents = ShareSteps.topItem(context, drive, "Documents");
        ShareRequest link = service().createPublicLink(ShareSteps.link(drive, documents, null, "Garden#42x", 0), true).getRequest();
        ShareSteps.signIn(context, server.host(), "bob");
        // Base64.DEFAULT ends its output with a line break, so both encodings are trimmed before
        // being sent.
        String right = Base64.encodeToString("Garden#42x".getBytes(), Base64.DEFAULT).trim();
        String wrong = Base64.encodeToString("garden".getBytes(), Base64.DEFAULT).trim();
        assertNotEquals(0, service().verifyPublicSharePassword(wrong, link).getIndex());
        assertEquals(0, service().verifyPublicSharePassword(right, link).getIndex());
        // With the wrong password the listing yields null rather than an empty list.
        assertEquals(null, ShareSteps.list(context, drive, link.name, link.version, wrong));
        assertEquals(2, ShareSteps.list(context, drive, link.name, link.version, right).size());
    }

    @Test
    public void linkPasswordsFollowTheComplexityLevel() {
        // "garden" passes with no complexity but fails MEDIUM, while "Garden#42x", with upper
        // case, digits and a symbol, passes MEDIUM yet fails STRONG.
        assertTrue(CVUtilMethods.isValidPassword("garden", PasswordComplexity.NO_COMPLEXITY.getLevel()));
        assertFalse(CVUtilMethods.isValidPassword("garden", PasswordComplexity.MEDIUM_COMPLEXITY.getLevel()));
        assertTrue(CVUtilMethods.isValidPassword("Garden#42x", PasswordComplexity.MEDIUM_COMPLEXITY.getLevel()));
        assertFalse(CVUtilMethods.isValidPassword("Garden#42x", PasswordComplexity.STRONG_COMPLEXITY.getLevel()));
    }
}
