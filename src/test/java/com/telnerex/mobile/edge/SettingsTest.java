/*
 * Runs Settings jobs end to end against one StandIn server started for the class: sign out, clear
 * cache, feedback, detailed logging and emailing the log, and keeping the server's global
 * parameters. Before each test the tour flag is stored, so any LoginActivity built here shows its
 * form rather than the tour. Each test signs alice in through Device, then opens
 * CVSettingsActivity from the landing screen's side menu. ShareJobsTest calls openSettings and tap
 * as well, so a change to either affects it too.
 */
package com.telnerex.mobile.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.edge.activity.task.PrefsSyncTask;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static StandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandIn(3600);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void tourSeen() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("application_feature_tour_shown", true).commit();
    }

    /** Signs alice in and opens Settings from the side menu. */
    static CVSettingsActivity openSettings(Device device) throws Exception {
        // The device must already be signed in. Opening the side-menu entry makes the landing
        // screen start Settings, and Robolectric only records that intent, so the activity is
        // built from it here.
        device.open("Settings");
        Intent started = shadowOf(device.landing).getNextStartedActivity();
        return Robolectric.buildActivity(CVSettingsActivity.class, started).setup().get();
    }

    /** Taps the settings row with this key, as a finger on the list does. */
    static void tap(CVSettingsActivity settings, String key) throws InterruptedException {
        // Rows are matched by identity with the Preference that findPreference returns, not by
        // position, so the order of rows does not matter. performItemClick runs the list's
        // item-click handling as a real tap would, and a key with no row ends in AssertionError.
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == settings.findPreference(key)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                Device.settle(10);
                return;
            }
        }
        throw new AssertionError("no settings row " + key);
    }

    @Test
    public void logOutEndsTheSessionAndTheSignInFormKeepsTheName() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        // The current user's URL is kept before signing out and is sent afterwards as the
        // Authtoken header; a 401 shows the server no longer accepts it.
        String token = CurrentUserCache.getCurrentUser().getUrl();
        CVSettingsActivity settings = openSettings(device);

        tap(settings, "logout");
        // Polls up to 40 rounds for sign-out to close Settings; the landing screen must be
        // finishing as well.
        for (int i = 0; i < 40 && !settings.isFinishing(); i++) {
            Device.settle(1);
        }
        assertTrue("settings closed", settings.isFinishing());
        assertTrue("landing closed", device.landing.isFinishing());
        HttpURLConnection call = (HttpURLConnection) new URL("https://" + server.host() + "/webconsole/RestServlet/drive/quota").openConnection();
        call.setRequestProperty("Authtoken", token);
        assertEquals(401, call.getResponseCode());

        // A new LoginActivity must prefill the email with the login that signed out and have
        // written legal.pdf to its files dir. ISO-8859-1 maps every byte to one char, so the
        // binary file's "%PDF" header can be compared as text.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("alice", ((EditText) login.findViewById(R.id.email)).getText().toString());
        assertTrue(new String(Files.readAllBytes(new File(login.getFilesDir(), "legal.pdf").toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    @Test
    public void clearCacheDeletesCachedFilesAndKeepsDownloads() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        // Three files are made: a browse cache file and a downloads file under the user folder
        // named by the sanitized label, plus one in the app cache dir. Clearing must delete the
        // first and third and keep the download.
        File userFolder = new File(device.landing.getFilesDir(), CVUtilMethods.sanitizeFileName(CurrentUserCache.getCurrentUser().getLabel()));
        File cached = new File(userFolder, "browse/list.xml");
        File downloaded = new File(userFolder, "downloads/report.txt");
        File temporary = new File(device.landing.getCacheDir(), "preview.png");
        for (File file : new File[]{cached, downloaded, temporary}) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), "data".getBytes(StandardCharsets.UTF_8));
        }
        CVSettingsActivity settings = openSettings(device);

        tap(settings, "clear_cache");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button confirms the clear; after two settle rounds the files are checked
        // and the toast must report the cache as cleared.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle(2);
        assertFalse(cached.exists());
        assertFalse(temporary.exists());
        assertTrue(downloaded.exists());
        assertEquals(settings.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackReachesTheServer() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        CVSettingsActivity settings = openSettings(device);
        // nanoTime makes the text differ on every run, so the contains check on the feedback file
        // matches only this submission even if the file holds earlier lines.
        String text = "The trash list " + System.nanoTime();

        tap(settings, "feedback");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.feedback_subject_spinner)).setSelection(2);
        ((EditText) dialog.findViewById(R.id.feedbackContent)).setText(text);
        Device.settle(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls up to 40 rounds until the latest toast is the feedback success text.
        for (int i = 0; i < 40 && !settings.getString(R.string.feedback_success).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Device.settle(1);
        }
        assertEquals(settings.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        // The path is relative to the working directory the tests run in.
        assertTrue(Files.readAllLines(Paths.get("target/standin/feedback.txt")).contains(
                "alice\t" + settings.getResources().getStringArray(R.array.feedback_subjects_array)[2] + "\t" + text));
    }

    @Test
    public void detailedLoggingWritesMoreAndTheLogGoesByEmail() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        CVSettingsActivity settings = openSettings(device);
        File log = new File(settings.getFilesDir(), "LogFiles/log-latest.html");

        device.open("Drive");
        Device.settle(20);
        // Baseline: the log's size, and no DEBUG text before detailed logging is on; after the
        // toggle, opening Drive again must grow the file and add DEBUG lines.
        long before = log.length();
        assertFalse(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("DEBUG"));

        tap(settings, "enable_detailed_logging");
        device.open("Drive");
        Device.settle(20);
        String written = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(log.length() > before);
        assertTrue(written.contains("DEBUG"));

        tap(settings, "send_log_files");
        // Sending the log must start ACTION_SEND with the log as EXTRA_STREAM; the attachment is
        // read through the content resolver into a buffer sized to the log and must start with the
        // log's first 100 chars.
        Intent email = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
        byte[] attached = new byte[(int) log.length()];
        settings.getContentResolver().openInputStream(attachment).read(attached);
        assertTrue(new String(attached, StandardCharsets.UTF_8).startsWith(written.substring(0, 100)));
    }

    @Test
    public void theServersGlobalParametersAreKept() throws Exception {
        Device.signIn(server, "alice", "alice-pass", "Drive");
        // execute().get() blocks until PrefsSyncTask finishes, so the values are read after the
        // sync. The -1 defaults make a missing key fail, while 0 and 1 are the values the server
        // must have sent.
        new PrefsSyncTask(RuntimeEnvironment.getApplication()).execute().get();
        SharedPreferences login = RuntimeEnvironment.getApplication().getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        assertEquals(0, login.getInt("delete_cache_on_logout", -1));
        assertEquals(1, login.getInt("MobileAndroidExportFilesFeature", -1));
    }
}
