package com.telnerex.mobile.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telnerex.mobile.base.database.EdgeDatabaseHelper;
import com.telnerex.mobile.base.database.ProfileStore;
import com.telnerex.mobile.base.database.ShareDatabaseHelper;
import com.telnerex.mobile.base.database.UploadDatabaseHandler;
import com.telnerex.mobile.base.model.Setting;
import com.telnerex.mobile.base.model.UploadTask;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.sharing.Permissions;
import com.telnerex.mobile.base.sharing.ShareChange;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.util.CVUtilMethods;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the data layer that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The app's start (LoginActivity) creates the tables through EdgeDatabaseHelper. */
    @Before
    public void createTables() {
        new EdgeDatabaseHelper(context).getWritableDatabase().close();
    }

    @Test
    public void textSentInsideServerXmlIsEscaped() {
        assertEquals("a&amp;b&lt;c&gt;&quot;d&apos;e", CVUtilMethods.transformString("a&b<c>\"d'e"));
        // characters XML 1.0 does not allow are dropped, C1 controls become numeric entities
        assertEquals("tab\tnl\nbell", CVUtilMethods.transformString("tab\tnl\nbe\u0007ll"));
        assertEquals("x&#128;y", CVUtilMethods.transformString("x\u0080y"));
        assertEquals("lone", CVUtilMethods.transformString("lo\ud800ne"));
        assertEquals("\ud83d\ude00", CVUtilMethods.transformString("\ud83d\ude00"));
        assertNull(CVUtilMethods.transformString(null));
    }

    private static UploadTask upload(String file, String userGuid, String server) {
        UploadTask task = CVUtilMethods.createUploadTaskFromPath(server, 7, "Drive", 0, "/sdcard/" + file, "\\Docs", 3,
                userGuid, 101, false, null, true, 0, "parent-guid");
        task.setShared(false);
        return task;
    }

    @Test
    public void uploadRowsKeepTheirStatusAndTypeAsNumbers() {
        UploadDatabaseHandler uploads = new UploadDatabaseHandler(context);
        uploads.insertUpload(upload("a.jpg", "guid-1", "host"));
        uploads.insertUpload(upload("b.mp4", "guid-1", "host"));
        uploads.insertUpload(upload("c.txt", "guid-2", "host"));
        assertEquals(2, uploads.countReadyToUpload("guid-1", false, "host"));

        UploadTask next = uploads.getNextUploadModelToUpload("guid-1", "host");
        assertEquals(UploadTask.UploadStatus.READY_TO_UPLOAD, next.getStatus());
        next.setStatus(UploadTask.UploadStatus.UPLOAD_COMPLETE);
        uploads.updateUpload(next);
        assertEquals(1, uploads.countReadyToUpload("guid-1", false, "host"));

        UploadTask left = uploads.getNextUploadModelToUpload("guid-1", "host");
        assertTrue(left.getFileName().endsWith(next.getFileName().endsWith("a.jpg") ? "b.mp4" : "a.jpg"));
        assertEquals(left.getFileName().endsWith("b.mp4") ? UploadTask.MediaType.VIDEO : UploadTask.MediaType.IMAGE, left.getMediaType());
        assertEquals("parent-guid", left.getTag());
        assertTrue(left.isDeleted());
    }

    private static ShareRequest share(String path, Permissions.LinkAccess access, String link) {
        ShareRequest request = new ShareRequest();
        request.name = path;
        request.rank = 7;
        request.kind = 101;
        request.access = access;
        request.accessLevel = Permissions.AccessLevel.VIEW;
        request.note = link;
        return request;
    }

    @Test
    public void sharesOfOnePathPairTheirPrivateShareAndLinks() {
        ShareDatabaseHelper shares = new ShareDatabaseHelper(context);
        shares.insertShareModel(share("\\Docs", Permissions.LinkAccess.PRIVATE, ""));
        shares.insertShareModel(share("\\Photos", Permissions.LinkAccess.PUBLIC, "https://host/view"));
        shares.insertShareModel(share("\\Photos", Permissions.LinkAccess.PUBLICUPLOAD, "https://host/upload"));
        ViewOptions owner = new ViewOptions();
        owner.setCount(101);

        Map<String, List<ShareChange>> groups = shares.getAllShareModelLists(owner);
        assertEquals(Arrays.asList("Private", "Public"), Arrays.asList(groups.keySet().toArray()));
        ShareChange docs = groups.get("Private").get(0);
        assertFalse(docs.changed);
        assertEquals("\\Docs", docs.previous.name);
        ShareChange photos = groups.get("Public").get(0);
        assertTrue(photos.changed);
        assertEquals("https://host/view", photos.previous.note);
        assertEquals(Permissions.LinkAccess.PUBLICUPLOAD, photos.current.access);
        assertEquals(Permissions.AccessLevel.VIEW, photos.current.accessLevel);
    }

    @Test
    public void aClientHasOneDefaultProfile() {
        ProfileStore profiles = new ProfileStore(context);
        Setting work = new Setting();
        work.setTag("work");
        Setting home = new Setting();
        home.setTag("home");
        home.setEnabled(true);
        profiles.saveProfiles(Arrays.asList(work, home), 7);
        assertEquals("home", profiles.findSelectedUser(7).getTag());

        profiles.saveDefaultProfile(work, 7);
        assertEquals("work", profiles.findSelectedUser(7).getTag());
        assertEquals(2, profiles.getProfiles(7).size());
        assertNull(profiles.findSelectedUser(8));
    }
}
