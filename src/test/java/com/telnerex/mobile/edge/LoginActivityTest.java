/*
 * Drives LoginActivity under Robolectric along two paths: a first start that goes through the
 * feature tour and comes back to the sign-in form, and field checks on that form that block any
 * sign-in attempt. The tour flag is kept in default shared preferences. The first test leaves the
 * flag unset so LoginActivity routes to the tour, and the second stores it as true before building
 * the activity so the form shows at once. Each test first calls
 * CurrentUserCache.clearCurrentUser(), and idle() runs the main-looper work that is due.
 */
package com.telnerex.mobile.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.edge.activity.ApplicationFeaturesTourActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Runs before every test, so a sign-in done by another test cannot change how LoginActivity
     * starts.
     */
    @Before
    public void noUserInMemory() {
        CurrentUserCache.clearCurrentUser();
    }

    /**
     * Moves the paused main looper five seconds forward in simulated time, which runs posted tasks
     * and delayed tasks due in that window; tasks delayed longer stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void firstStartWalksTheTourToTheSignInForm() {
        // setup() runs create, start and resume; with no tour flag stored, the activity must start
        // the tour and finish itself, which the next three lines check.
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent tourIntent = shadowOf(first).getNextStartedActivity();
        assertEquals(ApplicationFeaturesTourActivity.class.getName(), tourIntent.getComponent().getClassName());
        assertTrue(first.isFinishing());

        ApplicationFeaturesTourActivity tour = Robolectric.buildActivity(ApplicationFeaturesTourActivity.class, tourIntent).setup().get();
        ViewPager pager = tour.findViewById(R.id.tourPager);
        // The tour has four pages, so index 3 is the last; passing false jumps there without
        // animation, and idle() lets the pager lay out that page.
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3, false);
        idle();
        View getStarted = null;
        // The pager holds more than one page view as children, so the button is found by
        // visibility rather than by child index; if several were visible, the last one found is
        // kept.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.getStarted);
            if (button.getVisibility() == View.VISIBLE) {
                getStarted = button;
            }
        }
        assertNotNull("the last page shows Get started", getStarted);
        getStarted.performClick();

        // The default of false makes a missing key fail this check, so the click must store the
        // flag as true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("application_feature_tour_shown", false));
        Intent loginIntent = shadowOf(tour).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        // Built from the tour's intent with the flag now set, the login must show its form and
        // start no further activity, so it does not route back to the tour.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        idle();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void formErrorsStartNoSignIn() {
        // commit() writes synchronously, so the flag is stored before LoginActivity reads it
        // during setup().
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("application_feature_tour_shown", true).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        EditText email = login.findViewById(R.id.email);
        EditText password = login.findViewById(R.id.password);
        EditText server = login.findViewById(R.id.serverURL);
        String required = login.getString(R.string.error_field_required);

        // Case one: an empty email with password and server filled puts the required-field error
        // on email only.
        email.setText("");
        password.setText("secret");
        server.setText("files.example.test");
        login.attemptLogin();
        assertEquals(required, email.getError().toString());
        assertNull(server.getError());

        // Case two: email filled and server empty moves the error to server, and email's earlier
        // error is gone after this attempt.
        email.setText("alice");
        server.setText("");
        login.attemptLogin();
        assertNull(email.getError());
        assertEquals(required, server.getError().toString());

        server.setText("http://files.example.test");
        login.attemptLogin();
        assertEquals(login.getString(R.string.error_invalid_server_url), server.getError().toString());

        // No dialog is shown and the form stays visible, so none of the three attempts started a
        // sign-in.
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
    }
}
