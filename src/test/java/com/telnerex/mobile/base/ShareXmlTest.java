/*
 * Checks that ShareFolderService parses an App_GetSharedFoldersResp reply into SharedItem objects
 * and keeps them in the share database. signedIn starts a ReplyServer for each test, points a
 * ViewOptions session at its host, sets that session as the current user and opens the
 * EdgeDatabaseHelper once; stop shuts the server after each test. The test queues one XML reply
 * holding a private share with two recipients and a public share. It then checks the parsed model
 * and what ShareDatabaseHelper reads back.
 */
package com.telnerex.mobile.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnerex.mobile.base.browse.ShareFolderService;
import com.telnerex.mobile.base.database.EdgeDatabaseHelper;
import com.telnerex.mobile.base.database.ShareDatabaseHelper;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.sharing.Permissions;
import com.telnerex.mobile.base.sharing.Recipient;
import com.telnerex.mobile.base.sharing.ShareChange;
import com.telnerex.mobile.base.sharing.ShareEntry;
import com.telnerex.mobile.base.sharing.SharedItem;
import com.telnerex.mobile.base.util.CurrentUserCache;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The share model as ShareFolderService reads it from the server and keeps it. */
@RunWith(RobolectricTestRunner.class)
public class ShareXmlTest {

    /**
     * A new one for each test; it answers with the text given to reply and records the requests it
     * receives.
     */
    private ReplyServer server;
    /**
     * Category holds the server host; count 101 matches the owner and sharedBy userId written into
     * the XML.
     */
    private final ViewOptions session = new ViewOptions();

    @Before
    public void signedIn() throws Exception {
        server = new ReplyServer();
        session.setCategory(server.host());
        session.setCount(101);
        session.setLabel("guid-101");
        session.setUrl("QSDK test");
        session.setActive(true);
        CurrentUserCache.setCurrentUser(session);
        // Opening and closing a writable database once makes sure the schema exists before the
        // service writes to it.
        new EdgeDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().close();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Builds one shares element. The status carries the link access level, the folder id and name
     * become the identity, and clientId 1101 becomes the client. The path is "guid-" plus the
     * name, the display path is a backslash plus the name, and sharedTo is spliced in as raw XML
     * (empty for no recipients).
     */
    private static String share(int folderId, String name, int status, int ownerId, String sharedTo) {
        return "<shares description=\"\" canUserEdit=\"1\" status=\"" + status + "\" userPermission=\"2\" isVisible=\"1\">"
                + "<lastModified timeValue=\"1700000000\"/><client clientId=\"1101\" subclientId=\"2101\" applicationId=\"33\" instanceId=\"1\" backupsetId=\"0\" clientName=\"Drive\"/>"
                + "<owner userId=\"" + ownerId + "\" userName=\"alice\"/><shareFolder syncWebFolderId=\"" + folderId + "\" syncWebFolderName=\"" + name + "\"/>"
                + "<browseInfo cloudId=\"1\" edgeClient=\"1\"><expirationTime time=\"0\"/><password isSet=\"0\"/><paths directory=\"1\" path=\"guid-" + name + "\" displayPath=\"\\" + name + "\"/>"
                + "<emailInfo dontSendEmail=\"0\" emailMessage=\"\" browseUrl=\"\"/></browseInfo>" + sharedTo + "</shares>";
    }

    @Test
    public void sharedFoldersAreReadWithTheirRecipientsAndKept() {
        // The first share is private, with bob (id 102) as an EDIT user recipient and an email
        // address as a VIEW recipient; the second is public with no recipients. Levels and types
        // are written from the enums' own values, so parsing should map them back to the same
        // constants.
        server.reply("<App_GetSharedFoldersResp>"
                + share(7, "Docs", Permissions.LinkAccess.PRIVATE.getLevel(), 101,
                        "<sharedTo permission=\"" + Permissions.AccessLevel.EDIT.getLevel() + "\" userType=\"" + Recipient.RecipientType.USER.getValue()
                                + "\"><sharedBy userId=\"101\"/><user userId=\"102\" userName=\"bob\"/></sharedTo>"
                                + "<sharedTo permission=\"" + Permissions.AccessLevel.VIEW.getLevel() + "\" userType=\"" + Recipient.RecipientType.EMAIL.getValue()
                                + "\" email=\"x@example.test\"><sharedBy userId=\"101\"/></sharedTo>")
                + share(8, "Photos", Permissions.LinkAccess.PUBLIC.getLevel(), 101, "")
                + "</App_GetSharedFoldersResp>");

        // The same call both fetches and keeps the list, and the database checks further down rely
        // on that.
        List<SharedItem> shares = new ShareFolderService(RuntimeEnvironment.getApplication(), session).listShareFolders(null, true);

        assertTrue(server.requests.get(0).body.contains("App_GetSharedFoldersReq"));
        assertEquals(2, shares.size());
        SharedItem docs = shares.get(0);
        assertEquals(7, docs.getIdentity().getId());
        assertEquals("Docs", docs.getIdentity().getName());
        // The clientId attribute, 1101, surfaces as getItemState on the parsed client.
        assertEquals(1101, docs.getClient().getItemState());
        assertEquals("\\Docs", docs.getSettings().getPaths().get(0).getDisplayPath());
        assertTrue(docs.getSettings().getPaths().get(0).isDirectory());
        List<ShareEntry> entries = docs.getEntries();
        assertEquals(2, entries.size());
        assertEquals("bob", entries.get(0).getRecipient().getName());
        assertEquals(102, entries.get(0).getRecipient().getId());
        assertEquals(Permissions.AccessLevel.EDIT, entries.get(0).getPermission());
        // The order of the sharedTo elements is kept: index 1 is the email recipient, whose
        // address comes from the email attribute.
        assertEquals(Recipient.RecipientType.EMAIL, entries.get(1).getRecipient().getType());
        assertEquals("x@example.test", entries.get(1).getEmail());
        assertEquals(Permissions.LinkAccess.PUBLIC, shares.get(1).getLinkAccess());

        // Kept shares are grouped by link access under the keys "Private" and "Public". Each
        // ShareChange holds the stored request as previous, with the folder id as version, the
        // recipients as attachments and the folder name as label.
        Map<String, List<ShareChange>> kept = new ShareDatabaseHelper(RuntimeEnvironment.getApplication()).getAllShareModelLists(session);
        assertEquals(7, kept.get("Private").get(0).previous.version);
        assertEquals(2, kept.get("Private").get(0).previous.attachments.size());
        // A share that has just been read from the server is not marked as changed.
        assertFalse(kept.get("Private").get(0).changed);
        assertEquals("Photos", kept.get("Public").get(0).previous.label);
    }
}
