/*
 * Tests auto-upload end to end under Robolectric. The tests fill a media store served by
 * MediaStoreOnDevice, then turn auto-upload on, either through Settings or by saving its settings
 * directly. They then play the system's part by firing the alarm the app set and running the
 * upload services the app started. Results are checked in three places: the upload queue in
 * UploadDatabaseHandler, the drive folders as the app's drive browser lists them, and the files
 * and rows left on the device. One StandIn instance serves the whole class, and each test begins
 * with Wi-Fi connected and read permission for external storage granted.
 */
package com.telnerex.mobile.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.ListPreference;
import android.provider.MediaStore;

import com.telnerex.mobile.base.database.UploadDatabaseHandler;
import com.telnerex.mobile.base.model.UploadTask;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.edge.activity.LandingPageListActivity;
import com.telnerex.mobile.edge.activity.task.FetchLatestMediaTask;
import com.telnerex.mobile.edge.service.AutoUploadService;
import com.telnerex.mobile.edge.service.UploadServiceUsedForAutoUpload;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Auto-upload as a user turns it on in Settings: new photos of the device go to the picked drive folder when the alarm fires. */
@RunWith(RobolectricTestRunner.class)
public class AutoUploadTest {

    /**
     * Shared by every test; started once for the class.
     */
    private static StandIn server;
    private final Context context = RuntimeEnvironment.getApplication();

    /** The device's media store, as the system's media provider answers it: a table of pictures and one of videos. */
    public static class MediaStoreOnDevice extends ContentProvider {
        /**
         * An in-memory database from SQLiteDatabase.create(null), so each provider that is set up
         * starts empty.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            for (String table : new String[] {"images", "video"}) {
                // Both tables get the same columns: row id, file path, display name, MIME type and
                // date added in seconds.
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, mime_type TEXT, date_added INTEGER)");
            }
            return true;
        }

        private static String table(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection and sort order pass straight through, with no grouping.
            return db.query(table(uri), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The returned URI ends in the new row id; a failed insert gives -1.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(table(uri), selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(table(uri), values, selection, args);
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any URI.
            return null;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandIn(3600);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void device() {
        // Registers the provider under the media authority so MediaStore URIs reach it.
        Robolectric.setupContentProvider(MediaStoreOnDevice.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Each test starts on connected Wi-Fi; onWiFiOnly switches to mobile data and back.
        network(ConnectivityManager.TYPE_WIFI);
    }

    private void network(int type) {
        // Makes ConnectivityManager report an active, connected network of the given type.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A picture the camera saved, taken at takenMillis, added to the media store at addedSeconds. */
    private File photo(String name, long takenMillis, long addedSeconds) throws Exception {
        // The file's modified time is the only place the Mar-2024 date is set, so the month folder
        // comes from it, while DATE_ADDED in seconds is what the last-scan cut-off is tested
        // against.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DCIM), name);
        Files.write(file.toPath(), ("picture " + name).getBytes());
        file.setLastModified(takenMillis);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        row.put(MediaStore.Images.Media.DATE_ADDED, addedSeconds);
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file;
    }

    private SharedPreferences prefs() {
        ViewOptions session = CurrentUserCache.getCurrentUser();
        // The per-user file is edge_preferences plus the session's label and category.
        return context.getSharedPreferences("edge_preferences" + session.getLabel() + session.getCategory(), Context.MODE_PRIVATE);
    }

    private UploadTask queued(File file) {
        ViewOptions session = CurrentUserCache.getCurrentUser();
        // The row for this user, file path and host that is flagged as auto-upload; the tests
        // expect null when the file was never queued.
        return new UploadDatabaseHandler(context).getUploadModelByAutoFlag(session.getLabel(), file.getAbsolutePath(), session.getCategory(), true);
    }

    /** Runs the upload services the app started, as the host does; false when none was started. */
    private boolean runStartedUploads() throws Exception {
        boolean started = false;
        Intent intent;
        // Drains every recorded service start, not only upload ones, so later calls see only new
        // starts.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(UploadServiceUsedForAutoUpload.class.getName())) {
                started = true;
                ServiceController<UploadServiceUsedForAutoUpload> service = Robolectric.buildService(UploadServiceUsedForAutoUpload.class, intent).create();
                service.startCommand(0, 1);
                // Waits up to 200 × 50 ms, 10 seconds, for the service to stop itself, then
                // destroys it either way.
                for (int i = 0; i < 200 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
                    Thread.sleep(50);
                }
                service.destroy();
            }
        }
        return started;
    }

    /** The auto-upload alarm the app set goes off: it starts AutoUploadService, and the uploads it leads to run. */
    private boolean alarmFires() throws Exception {
        // Earlier starts are run first, so the boolean returned below counts only uploads this
        // alarm led to.
        runStartedUploads();
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // The first scheduled alarm whose PendingIntent targets AutoUploadService is fired by
        // building and starting that service with its saved intent.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(AutoUploadService.class.getName())) {
                AutoUploadService scan = Robolectric.buildService(AutoUploadService.class, intent).create().startCommand(0, 1).get();
                // After one start, the scan service must have stopped both its foreground state
                // and itself.
                assertTrue("the service and its notification end", shadowOf(scan).isForegroundStopped() && shadowOf(scan).isStoppedBySelf());
                Device.settle(10);
                return runStartedUploads();
            }
        }
        throw new AssertionError("no auto-upload alarm is set");
    }

    /** The names the drive browser lists in the folder reached by tapping these folders. */
    private List<String> listed(String... folders) throws Exception {
        // Each call starts from the Drive landing and taps the folders in order, so
        // listed("Photos", "Mar-2024") returns the month folder's contents.
        Device device = Device.land(null, "Drive");
        device.open("Drive");
        for (String folder : folders) {
            device.tap(folder);
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < device.driveList().getAdapter().getItemCount(); i++) {
            // The adapter is cast to FileBrowseAdapter, and each item's getPath is taken as its
            // listed name.
            names.add(((com.telnerex.mobile.edge.adapter.FileBrowseAdapter) device.driveList().getAdapter()).getItem(i).getPath());
        }
        return names;
    }

    /** Turns auto-upload on in Settings, picks the drive's Photos folder and ticks month-year folders. */
    private void turnOnInSettings(Device device) throws Exception {
        CVSettingsActivity settings = SettingsTest.openSettings(device);
        SettingsTest.tap(settings, "upload_settings");
        ListPreference onOff = (ListPreference) settings.findPreference("upload_settings");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, onOff.findIndexOfValue(context.getString(R.string.pref_auto_upload_on)), 0);
        Device.settle(5);
        SettingsTest.tap(settings, "create_month_year_folder");

        SettingsTest.tap(settings, "upload_folder");
        // Choosing the upload folder starts the drive browser with choose_auto_upload_folder set;
        // it is driven as its own Device, Photos is opened and upload_here_button saves it.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertTrue(chooser.getBooleanExtra("choose_auto_upload_folder", false));
        Device picker = Device.land(chooser, "Drive");
        picker.open("Drive");
        picker.tap("Photos");
        picker.landing.findViewById(R.id.upload_here_button).performClick();
        Device.settle(5);
    }

    @Test
    public void aPhotoTakenAfterAutoUploadWasTurnedOnGoesToThePickedFolderInItsMonthFolder() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        turnOnInSettings(device);
        assertEquals("On", prefs().getString("auto_upload_on_off", ""));

        // Waits just over a second so the photo's DATE_ADDED, in whole seconds, falls strictly
        // after the second in which auto-upload was turned on.
        Thread.sleep(1100);
        // GregorianCalendar months start at 0, so 2 is March: 15 March 2024 at 10:00, which the
        // test expects under Mar-2024.
        long march2024 = new GregorianCalendar(2024, 2, 15, 10, 0).getTimeInMillis();
        photo("IMG_0001.jpg", march2024, System.currentTimeMillis() / 1000);
        assertTrue("the alarm led to an upload", alarmFires());

        assertTrue(listed("Photos").contains("Mar-2024"));
        assertEquals(java.util.Arrays.asList("IMG_0001.jpg"), listed("Photos", "Mar-2024"));
        assertEquals(UploadTask.UploadStatus.UPLOAD_COMPLETE, queued(new File(context.getExternalFilesDir(Environment.DIRECTORY_DCIM), "IMG_0001.jpg")).getStatus());
    }

    /** The folder picker saved the drive's Photos folder (month-year folders off) and the last scan was an hour ago. */
    private void pickedPhotosScannedAnHourAgo() throws Exception {
        Device.signIn(server, "alice", "alice-pass", "Drive");
        com.telnerex.mobile.base.model.BackupItem2 drive = new com.telnerex.mobile.base.database.ClientDatabase(context)
                .getDriveClient(CurrentUserCache.getCurrentUser().getCount(), CurrentUserCache.getCurrentUser().getCategory());
        // Saves the auto-upload folder directly, skipping the Settings screens the first test
        // walks through.
        com.telnerex.mobile.edge.activity.upload.AutoUploadPreferences.getInstance(context).saveSettingsWithFolder(drive, "\\Photos");
        // The last scan is put 3600 s back, so media added 3700 s ago is older than it and media
        // added 60 s ago is newer.
        prefs().edit().putLong("last_photo_upload_time", System.currentTimeMillis() / 1000 - 3600).commit();
    }

    @Test
    public void onlyMediaAddedAfterTheLastScanIsQueuedForThePickedFolder() throws Exception {
        pickedPhotosScannedAnHourAgo();
        long now = System.currentTimeMillis() / 1000;
        File before = photo("before.jpg", now * 1000, now - 3700);
        File after = photo("after.jpg", now * 1000, now - 60);

        // Runs one media scan without going through the alarm.
        new FetchLatestMediaTask(context).execute();
        Device.settle(10);
        assertNull(queued(before));
        // The queued row carries the target folder \Photos in its error message field.
        assertEquals("\\Photos", queued(after).getErrorMessage());
        // The scan moves the last-scan time up to at least the moment it started.
        assertTrue(prefs().getLong("last_photo_upload_time", 0) >= now);
    }

    @Test
    public void onWiFiOnlyNothingIsSentOverMobileData() throws Exception {
        pickedPhotosScannedAnHourAgo();
        network(ConnectivityManager.TYPE_MOBILE);
        // The restart sets the alarm that alarmFires looks for.
        com.telnerex.mobile.edge.util.ShareUtils.restartAutoUpload(context, true);
        long now = System.currentTimeMillis() / 1000;
        File photo = photo("mobile.jpg", now * 1000, now - 60);

        // On mobile data the alarm's scan starts no upload and queues nothing for the photo.
        assertTrue(!alarmFires());
        assertNull(queued(photo));

        // Back on Wi-Fi, the same photo is queued, uploaded and listed directly in Photos, since
        // month folders are off here.
        network(ConnectivityManager.TYPE_WIFI);
        assertTrue(alarmFires());
        assertEquals(UploadTask.UploadStatus.UPLOAD_COMPLETE, queued(photo).getStatus());
        assertTrue(listed("Photos").contains("mobile.jpg"));
    }

    @Test
    public void freeUpSpaceRemovesTheUploadedPicturesAndKeepsTheOthers() throws Exception {
        pickedPhotosScannedAnHourAgo();
        long now = System.currentTimeMillis() / 1000;
        // Added before the last scan, so it is never queued or uploaded.
        File kept = photo("not-uploaded.jpg", now * 1000, now - 3700);
        File uploaded = photo("uploaded.jpg", now * 1000, now - 60);
        new FetchLatestMediaTask(context).execute();
        Device.settle(10);
        runStartedUploads();
        assertEquals(UploadTask.UploadStatus.UPLOAD_COMPLETE, queued(uploaded).getStatus());

        // Settings is opened from a newly built landing screen wrapped as a Device.
        CVSettingsActivity settings = SettingsTest.openSettings(new Device(Robolectric.buildActivity(LandingPageListActivity.class).setup().get()));
        SettingsTest.tap(settings, "free_up_storage");
        // "Delete 1 photo?" and then "Sure?"
        for (int i = 0; i < 2; i++) {
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Device.settle(5);
        }
        // Only the uploaded picture's file is deleted, and the media store keeps just the other
        // row.
        assertTrue(!uploaded.exists());
        assertTrue(kept.exists());
        Cursor left = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(1, left.getCount());
    }
}
