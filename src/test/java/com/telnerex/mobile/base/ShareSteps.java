/*
 * Helpers for tests that sign a user in, list drive folders through EdgeDriveClient, and build
 * SharedItem objects for people shares and public links. signIn has to run first: it clears
 * CurrentUserCache and then looks up the drive for the user it holds. list, topItem, share and
 * link all read that current user for its label or as the owner. topItem passes list the drive's
 * detail count as the folder, and share and link turn a listed BackupItem into a single
 * ShareTarget path.
 */
package com.telnerex.mobile.base;

import android.content.Context;
import android.os.AsyncTask;

import com.telnerex.mobile.base.browse.ClientListLoader;
import com.telnerex.mobile.base.browse.EdgeDriveClient;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.NodeInfo;
import com.telnerex.mobile.base.model.ResultSet;
import com.telnerex.mobile.base.sharing.Comment;
import com.telnerex.mobile.base.sharing.Identity;
import com.telnerex.mobile.base.sharing.Permissions;
import com.telnerex.mobile.base.sharing.Recipient;
import com.telnerex.mobile.base.sharing.ShareEntry;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.sharing.ShareSettings;
import com.telnerex.mobile.base.sharing.ShareTarget;
import com.telnerex.mobile.base.sharing.SharedItem;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.base.util.FileSortOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test steps for shares: signing in on the stand-in and building share requests as the share screens do. */
public final class ShareSteps {

    /** A browse task of its own for each listing: EdgeDriveClient cancels it on an unauthorized answer. */
    private static AsyncTask<String, Void, ResultSet> task() {
        // An AsyncTask stays cancelled once cancel is called, so a fresh one is built on each call
        // instead of being kept in a field.
        return new AsyncTask<String, Void, ResultSet>() {
            @Override
            protected ResultSet doInBackground(String... strings) {
                return null;
            }
        };
    }

    private ShareSteps() {
    }

    /** Signs in and returns the user's drive client. */
    public static BackupItem2 signIn(Context context, String host, String login) {
        // Clearing first means getCurrentUser below does not return a user left over from an
        // earlier test.
        CurrentUserCache.clearCurrentUser();
        NodeInfo request = new NodeInfo();
        request.setName(login);
        // The path gets the login plus "-pass", e.g. alice-pass for alice, the same pairing the
        // other tests hand to Device.signIn.
        request.setPath(login + "-pass");
        request.setLabel(host);
        request.setSelected(true);
        request.setDescription("device-1");
        LoginHandler.login(context, request, false);
        // The first pinned client in list order is taken as the drive; when none is pinned the
        // method returns null.
        for (BackupItem2 client : new ClientListLoader(context).getClientList(CurrentUserCache.getCurrentUser(), false, true)) {
            if (client.isPinned()) {
                return client;
            }
        }
        return null;
    }

    /** The items of a drive folder, or of a folder inside a share (shareId above 0). */
    public static List<BackupItem> list(Context context, BackupItem2 client, String folder, int shareId, String shareToken) {
        // The current user's label, the folder, a fresh task, NAMEASC order and the share id and
        // token go in as arguments, and only the items of the ResultSet come back. A shareId of 0
        // with an empty token browses the user's own drive, as topItem does.
        return new EdgeDriveClient(context).browse(client, false, "", "", CurrentUserCache.getCurrentUser().getLabel(), false,
                folder, 0, 100, task(), false, "", null, null, false, false, FileSortOrder.NAMEASC, false, false, 0, false, false, false,
                shareId, shareToken).items;
    }

    /**
     * Keeps list order and duplicates; getPath is also the value topItem compares names against.
     */
    public static List<String> names(List<BackupItem> items) {
        List<String> names = new ArrayList<>();
        for (BackupItem item : items) {
            names.add(item.getPath());
        }
        return names;
    }

    /** An item at the top of the signed-in user's drive. */
    public static BackupItem topItem(Context context, BackupItem2 drive, String name) {
        // The top folder is addressed by the drive's detail count turned into text, so a count of
        // 1101 browses folder "1101".
        for (BackupItem item : list(context, drive, String.valueOf(drive.getDetail().getCount()), 0, "")) {
            // The first exact, case-sensitive match wins; a missing name fails the test with an
            // AssertionError instead of returning null.
            if (item.getPath().equals(name)) {
                return item;
            }
        }
        throw new AssertionError("no " + name);
    }

    /**
     * The recipient's email is copied onto the entry, so for an email recipient the address sits
     * in both places.
     */
    public static ShareEntry entry(Recipient recipient, Permissions.AccessLevel level) {
        ShareEntry entry = new ShareEntry();
        entry.setRecipient(recipient);
        entry.setPermission(level);
        entry.setEmail(recipient.getEmail());
        return entry;
    }

    /**
     * An email-type recipient whose display name is the address itself.
     */
    public static Recipient email(String address) {
        Recipient recipient = new Recipient();
        recipient.setType(Recipient.RecipientType.EMAIL);
        recipient.setName(address);
        recipient.setEmail(address);
        return recipient;
    }

    /** A share of a drive item with people, as ShareNewUsersFragment.submitShare builds it (id 0 for a new one). */
    public static SharedItem share(BackupItem2 drive, BackupItem item, int id, long expiry, ShareEntry... entries) {
        SharedItem shared = new SharedItem();
        shared.setClient(drive);
        shared.setOwner(CurrentUserCache.getCurrentUser());
        shared.setLinkAccess(Permissions.LinkAccess.PRIVATE);
        Identity identity = new Identity();
        // Only a positive id is set, so 0 or below leaves the identity without an id and the share
        // counts as new; passing an existing share's id updates it.
        if (id > 0) {
            identity.setId(id);
        }
        identity.setName(item.getPath());
        shared.setIdentity(identity);
        ShareSettings settings = new ShareSettings();
        settings.setExpirationTime(expiry);
        ShareTarget target = new ShareTarget();
        target.setDirectory(item.isFolder());
        target.setPath(item.getPath());
        // The display path is taken from the item's getOwner value, and lastModified is getBytes
        // divided by 1000, e.g. 1700000000000 gives 1700000000.
        target.setDisplayPath(item.getOwner());
        shared.setLastModified(item.getBytes() / 1000);
        settings.setPaths(Arrays.asList(target));
        Comment comment = new Comment();
        // dontSendEmail is true, so the message text travels in the settings with sending switched
        // off.
        comment.setDontSendEmail(true);
        comment.setEmailMessage("have a look");
        settings.setComment(comment);
        shared.setSettings(settings);
        // The varargs are copied into an ArrayList so callers can add or remove entries later;
        // Arrays.asList on its own would be fixed-size.
        shared.setEntries(new ArrayList<>(Arrays.asList(entries)));
        return shared;
    }

    /** A public link of a drive item, as PublicShareDetailsFragment builds it; the stored share for an update. */
    public static SharedItem link(BackupItem2 drive, BackupItem item, ShareRequest existing, String password, long expiry) {
        SharedItem shared = new SharedItem();
        shared.setOwner(CurrentUserCache.getCurrentUser());
        shared.setLinkAccess(Permissions.LinkAccess.PUBLIC);
        shared.setClient(drive);
        Identity identity = new Identity();
        identity.setName(item.getPath());
        // With an existing ShareRequest, its version becomes the identity id, its label replaces
        // the item path as the name, and its note is set as the public link. With null, the result
        // is a new link named after the path.
        if (existing != null) {
            identity.setId(existing.version);
            identity.setName(existing.label);
            shared.setPublicLink(existing.note);
        }
        shared.setIdentity(identity);
        ShareSettings settings = new ShareSettings();
        // cloudId and edgeClient come from the drive's rank and its enabled flag.
        settings.setCloudId(drive.getRank());
        settings.setEdgeClient(drive.isEnabled());
        settings.setExpirationTime(expiry);
        // passwordSet follows whether a password was passed at all; null means no password.
        settings.setPasswordSet(password != null);
        settings.setPassword(password);
        ShareTarget target = new ShareTarget();
        target.setDirectory(item.isFolder());
        target.setPath(item.getPath());
        target.setDisplayPath(item.getOwner());
        settings.setPaths(Arrays.asList(target));
        shared.setSettings(settings);
        shared.setLastModified(item.getBytes() / 1000);
        return shared;
    }
}
