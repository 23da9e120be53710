/*
 * Drives the login screen and LoginHandler against a StandIn process whose tokens expire after two
 * seconds. Each test starts with no user in CurrentUserCache and the feature-tour flag set. signIn
 * fills the form and clicks, and waitForStart pumps the main looper until the login screen starts
 * another activity. The tests cover a good sign-in that is remembered for the next start, the
 * toasts for a wrong password and a disabled account, and a call made after the token has expired.
 */
package com.telnerex.mobile.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.http.ApiClient;
import com.telnerex.mobile.base.http.HttpRequest;
import com.telnerex.mobile.base.http.HttpResponse;
import com.telnerex.mobile.base.model.NodeInfo;
import com.telnerex.mobile.base.model.ShareSettings;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.base.util.RequestBuilder;
import com.telnerex.mobile.edge.activity.LandingPageListActivity;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** Tokens live two seconds, so a test can outlast one. */
    private static StandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandIn(2);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Runs before each test, so a user cached by an earlier test cannot carry into the next one.
     */
    @Before
    public void tourSeenAndNoUserInMemory() {
        CurrentUserCache.clearCurrentUser();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("application_feature_tour_shown", true).commit();
    }

    /**
     * Polls up to 100 times, each time advancing the main looper 200 ms and sleeping 50 ms. With
     * no start, that is 20 s of looper time and about 5 s of real sleep before it returns null.
     * Each call consumes the intent it returns.
     */
    private static Intent waitForStart(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static LoginActivity signIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Lets the new screen's main-looper work run for three seconds before the form is filled.
        // The method returns right after the click, so callers wait for the outcome themselves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ((EditText) login.findViewById(R.id.email)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((EditText) login.findViewById(R.id.serverURL)).setText(server.host());
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    @Test
    public void signInLandsAndTheNextStartGoesStraightThere() throws Exception {
        LoginActivity login = signIn("alice", "alice-pass");
        Intent landing = waitForStart(login);
        assertNotNull("signed in", landing);
        assertEquals(LandingPageListActivity.class.getName(), landing.getComponent().getClassName());
        assertTrue(CurrentUserCache.getCurrentUser().getUrl().startsWith("QSDK"));
        assertEquals(101, CurrentUserCache.getCurrentUser().getCount());
        // the organisation's branding colour is kept
        assertEquals("#2E7D32", PreferenceManager.getDefaultSharedPreferences(login).getString("customization_primary_color", null));

        // Only the in-memory user is cleared. A fresh LoginActivity still starts the landing
        // screen during setup, without the form being used, so the sign-in is kept beyond
        // CurrentUserCache.
        CurrentUserCache.clearCurrentUser();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(LandingPageListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordAndDisabledAccountShowTheAppsMessages() throws Exception {
        LoginActivity login = signIn("alice", "wrong");
        // No activity starts on a failed sign-in, so this runs all 100 rounds; it is called only
        // to let the toast be posted.
        waitForStart(login);
        assertEquals(login.getString(R.string.incorrect_username_password), ShadowToast.getTextOfLatestToast());
        assertFalse(LoginHandler.getCurrentSession(login).isActive());

        login = signIn("carol", "carol-pass");
        waitForStart(login);
        assertEquals(login.getString(R.string.account_is_disabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anExpiredTokenIsRenewedOnceAndTheCallRetried() throws Exception {
        // The name, path, label and description fields carry the user, password, server host and
        // device name that LoginHandler.login is given here.
        NodeInfo request = new NodeInfo();
        request.setName("bob");
        request.setPath("bob-pass");
        request.setLabel(server.host());
        request.setSelected(true);
        request.setDescription("device-1");
        ShareSettings result = LoginHandler.login(RuntimeEnvironment.getApplication(), request, false);
        assertTrue(result.isEnabled());
        String first = CurrentUserCache.getCurrentUser().getUrl();

        // 2.5 s is longer than the two-second token life, so the request below goes out with an
        // expired token. It must still succeed and leave a different token cached.
        Thread.sleep(2500);
        HttpResponse response = ApiClient.send(RuntimeEnvironment.getApplication(),
                HttpRequest.get(RequestBuilder.buildWebConsoleUrl(RuntimeEnvironment.getApplication(), "/Organization/1", false)));
        assertFalse(response.getError());
        assertTrue(response.getBody().contains("organizationInfo"));
        String renewed = CurrentUserCache.getCurrentUser().getUrl();
        assertNotEquals(first, renewed);
        assertTrue(renewed.startsWith("QSDK"));
    }
}
