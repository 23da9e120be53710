/*
 * Drives the app-lock feature through the settings screen and PasscodeActivity under Robolectric.
 * One StandIn instance serves the whole class. Most tests sign alice in, open Settings and set PIN
 * 1234, and then leaveAndReturn sends the app to the background and back so the settings screen
 * can start the lock screen. Lock state is read from alice's own preference file: the stored PIN,
 * the wrong-attempt counter and the last time the lock was shown. The tests cover a wrong PIN
 * being counted and reset, erasing after the chosen number of misses, the lock timeout, and the
 * rule that new PINs and passwords must be typed the same twice.
 */
package com.telnerex.mobile.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.telnerex.mobile.base.activity.PasscodeActivity;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.util.CurrentUserCache;

import java.time.Duration;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    /**
     * Shared by every test; created once before the class and stopped after it.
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

    @Before
    public void tourSeen() {
        // commit writes the flag synchronously, so it is in place before any screen of the test
        // starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("application_feature_tour_shown", true).commit();
    }

    /**
     * Kept so that setPin and leaveAndReturn can drive the settings screen through its lifecycle.
     */
    private ActivityController<CVSettingsActivity> settingsScreen;

    /** Alice signed in, on the settings screen. */
    private CVSettingsActivity settings() throws Exception {
        Device device = Device.signIn(server, "alice", "alice-pass", "Drive");
        device.open("Settings");
        // Tapping Settings on the landing screen starts CVSettingsActivity; that started intent is
        // replayed into a fully set-up activity.
        settingsScreen = Robolectric.buildActivity(CVSettingsActivity.class, shadowOf(device.landing).getNextStartedActivity()).setup();
        return settingsScreen.get();
    }

    private static SharedPreferences userPrefs(Context context) {
        // Each signed-in user has a private file named edge_preferences plus the session's suffix;
        // the lock values are kept there, not in the default preferences.
        return context.getSharedPreferences("edge_preferences" + LoginHandler.getCurrentSession(context).getPreferencesSuffix(), Context.MODE_PRIVATE);
    }

    /** Picks an entry of a list setting from its dialog. */
    private static void choose(CVSettingsActivity settings, String key, int entry) throws Exception {
        SettingsTest.tap(settings, key);
        // Clicks the entry at the given index in the newest dialog, then lets the queued work run.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(entry);
        Device.settle(2);
    }

    private static PasscodeActivity passcodeScreen(Intent started) {
        // Fails at once if the started activity is not the passcode screen.
        assertEquals(PasscodeActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PasscodeActivity.class, started).setup().get();
    }

    private static void typePin(PasscodeActivity screen, String pin) {
        // One digit per box, left to right; a shorter pin leaves the later boxes untouched, and
        // the pin must not be longer than four characters.
        int[] boxes = {R.id.pinText1, R.id.pinText2, R.id.pinText3, R.id.pinText4};
        for (int i = 0; i < pin.length(); i++) {
            ((EditText) screen.findViewById(boxes[i])).setText(pin.substring(i, i + 1));
        }
    }

    private static void typePassword(PasscodeActivity screen, String password) {
        EditText field = screen.findViewById(R.id.passwordText);
        field.setText(password);
        // The IME next action is what submits the field, the same as the keyboard would.
        field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
    }

    /** Sets the PIN 1234 from the security settings; the settings come back to the front after. */
    private void setPin(CVSettingsActivity settings) throws Exception {
        // Entry 1 of enable_app_lock leads to the passcode setup screen.
        choose(settings, "enable_app_lock", 1);
        Intent started = shadowOf(settings).getNextStartedActivity();
        // Settings is paused and stopped while the setup screen is in front, the same as on a
        // device.
        settingsScreen.pause().stop();
        PasscodeActivity setup = passcodeScreen(started);
        typePin(setup, "1234");
        // The PIN is typed and then confirmed; only a matching second entry finishes the screen
        // and stores 1234.
        setup.findViewById(R.id.continueButtonPin).performClick();
        typePin(setup, "1234");
        setup.findViewById(R.id.continueButtonPin).performClick();
        assertTrue(setup.isFinishing());
        assertEquals("1234", userPrefs(settings).getString("edge_passcode", null));
        // The setup result is delivered before the settings screen resumes, so the resume sees a
        // finished setup and the assertion below expects no lock screen.
        shadowOf(settings).receiveResult(started, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
        settingsScreen.restart().start().resume();
        assertNull("no PIN asked between the app's own screens", shadowOf(settings).getNextStartedActivity());
    }

    /** The app goes to the background and comes back: the screen asks for the PIN if it is due. */
    private Intent leaveAndReturn() {
        // The shadow ActivityManager reports the process as cached while the screen stops. The
        // same object is then switched to foreground before the restart, so the stop sees the app
        // in the background and the resume sees it come back.
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), 1, null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(manager).setProcesses(Collections.singletonList(background));
        settingsScreen.pause().stop();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        settingsScreen.restart().start().resume();
        // The lock screen's intent, or null when no PIN was due.
        return shadowOf(settingsScreen.get()).getNextStartedActivity();
    }

    @Test
    public void aPinIsAskedForOnReturnAndAWrongOneIsCounted() throws Exception {
        CVSettingsActivity settings = settings();
        setPin(settings);

        PasscodeActivity lock = passcodeScreen(leaveAndReturn());
        typePin(lock, "9999");
        // One wrong PIN shows the retry toast and raises edge_erase_atempts to 1 without closing
        // the lock.
        assertEquals(settings.getString(R.string.wrong_passcode_try_again_), ShadowToast.getTextOfLatestToast());
        assertEquals(1, userPrefs(settings).getInt("edge_erase_atempts", 0));
        assertFalse(lock.isFinishing());
        typePin(lock, "1234");
        assertTrue(lock.isFinishing());
        // The right PIN closes the lock with PASSCODE_VALID set to true and resets the counter to
        // 0; the default of -1 makes a missing key fail the check.
        assertTrue(shadowOf(lock).getResultIntent().getBooleanExtra("PASSCODE_VALID", false));
        assertEquals(0, userPrefs(settings).getInt("edge_erase_atempts", -1));
    }

    @Test
    public void theDataIsErasedAfterTheChosenNumberOfWrongPins() throws Exception {
        CVSettingsActivity settings = settings();
        setPin(settings);
        // Entry 1 of erase_data stores "5", the number of misses after which the data is erased.
        choose(settings, "erase_data", 1);
        assertEquals("5", PreferenceManager.getDefaultSharedPreferences(settings).getString("erase_data", null));

        // The preference file is fetched before the erase, so the check below reads the same file
        // after the session has ended.
        SharedPreferences alicesPrefs = userPrefs(settings);
        Intent asked = leaveAndReturn();
        PasscodeActivity lock = passcodeScreen(asked);
        // Five wrong PINs reach the limit: the current user is cleared, the session becomes
        // inactive and the stored PIN is removed.
        for (int i = 0; i < 5; i++) {
            typePin(lock, "0000");
        }
        assertEquals(settings.getString(R.string.max_incorrect_passcode_attempts_crossed_erasing_data_), ShadowToast.getTextOfLatestToast());
        assertTrue(lock.isFinishing());
        assertNull(CurrentUserCache.getCurrentUser());
        assertFalse(LoginHandler.getCurrentSession(settings).isActive());
        assertNull(alicesPrefs.getString("edge_passcode", null));
        // the lock screen closes without an answer: every screen of the app closes
        shadowOf(settings).receiveResult(asked, shadowOf(lock).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());
        // Once every screen has closed, a newly started LoginActivity shows the sign-in form after
        // three seconds of looper time.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull("the sign-in form", login.findViewById(R.id.sign_in_button));
    }

    @Test
    public void theLockWaitsForTheChosenTimeout() throws Exception {
        CVSettingsActivity settings = settings();
        setPin(settings);
        // Entry 1 of app_lock_timeout is a wait that lies between one and six minutes, as the two
        // checks below show.
        choose(settings, "app_lock_timeout", 1);
        // The last show time is moved back instead of the test waiting; 60_000 ms is one minute.
        userPrefs(settings).edit().putLong("edge_passcode_show_time", System.currentTimeMillis() - 60_000).commit();
        assertNull("one minute away: no PIN asked", leaveAndReturn());

        // Six minutes back is past the timeout, so the PIN is asked again.
        userPrefs(settings).edit().putLong("edge_passcode_show_time", System.currentTimeMillis() - 6 * 60_000).commit();
        assertNotNull("six minutes away: the PIN is asked", leaveAndReturn());
    }

    @Test
    public void aNewPinOrPasswordMustBeTypedTheSameTwice() {
        // A setup screen on its own preference file, lock-rules; UI_MODE 0 drives the four-box PIN
        // form here and 1 the password field below.
        Intent pin = new Intent(RuntimeEnvironment.getApplication(), PasscodeActivity.class)
                .putExtra("PREF_FILE", "lock-rules").putExtra("PASSCODE_SETUP", true).putExtra("UI_MODE", 0);
        PasscodeActivity screen = passcodeScreen(pin);
        // Two digits are rejected with invalid_pin_ when continue is pressed.
        typePin(screen, "12");
        screen.findViewById(R.id.continueButtonPin).performClick();
        assertEquals(screen.getString(R.string.invalid_pin_), ShadowToast.getTextOfLatestToast());
        typePin(screen, "1234");
        screen.findViewById(R.id.continueButtonPin).performClick();
        // A second entry that differs from the first is rejected, and the screen stays open.
        typePin(screen, "4321");
        screen.findViewById(R.id.continueButtonPin).performClick();
        assertEquals(screen.getString(R.string.new_passcode_and_re_entered_do_not_match), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        Intent password = new Intent(pin).putExtra("UI_MODE", 1);
        screen = passcodeScreen(password);
        // A password shorter than the minimum gets the more-than-4-characters toast; the password
        // form takes input on the editor action and has no continue button.
        typePassword(screen, "abc");
        assertEquals(screen.getString(R.string.please_enter_more_than_4_characters_), ShadowToast.getTextOfLatestToast());
        typePassword(screen, "secret-one");
        typePassword(screen, "secret-two");
        assertEquals(screen.getString(R.string.new_password_and_re_entered_do_not_match), ShadowToast.getTextOfLatestToast());
        // Typing secret-one again ends with it stored under edge_password in lock-rules.
        typePassword(screen, "secret-one");
        assertEquals("secret-one", screen.getSharedPreferences("lock-rules", Context.MODE_PRIVATE).getString("edge_password", null));

        // changing the PIN: the new one must have four digits too
        Intent change = new Intent(RuntimeEnvironment.getApplication(), PasscodeActivity.class).putExtra("PREF_FILE", "lock-rules")
                .putExtra("PASSCODE_CHANGE", true).putExtra("PASSCODE_OLD", "1234").putExtra("UI_MODE", 0);
        // The change flow first takes the old PIN passed in PASSCODE_OLD, then a new PIN typed
        // twice, and 5678 ends up as edge_passcode.
        screen = passcodeScreen(change);
        typePin(screen, "1234");
        screen.findViewById(R.id.continueButtonPin).performClick();
        typePin(screen, "56");
        screen.findViewById(R.id.continueButtonPin).performClick();
        assertEquals(screen.getString(R.string.invalid_pin_), ShadowToast.getTextOfLatestToast());
        typePin(screen, "5678");
        screen.findViewById(R.id.continueButtonPin).performClick();
        typePin(screen, "5678");
        screen.findViewById(R.id.continueButtonPin).performClick();
        assertEquals("5678", screen.getSharedPreferences("lock-rules", Context.MODE_PRIVATE).getString("edge_passcode", null));
    }
}
