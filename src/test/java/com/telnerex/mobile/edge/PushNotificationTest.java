/*
 * Feeds CVFirebaseMessagingService intents shaped like Firebase messaging events and checks the
 * notification it posts. notice() builds the bare event with its title and body extras; message()
 * adds the share fields to it. opens() reads which activity a tap on a notification would start.
 * The test first checks that the manifest routes the event action to this service. It then sends a
 * share message and a plain notice to one service controller, checking the title, text and target
 * activity of each.
 */
package com.telnerex.mobile.edge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.edge.activity.ApplicationFeaturesTourActivity;
import com.telnerex.mobile.edge.activity.LandingPageListActivity;
import com.telnerex.mobile.edge.service.CVFirebaseMessagingService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /** A share message as the push service delivers it: notification texts plus the share's data. */
    private static Intent message(String title, String body) {
        // Push data arrives as strings, so the share fields are string extras too; these are the
        // fields that make the notification open the tour.
        return notice(title, body).putExtra("sharedByUser", "102").putExtra("shareId", "7").putExtra("opType", "1").putExtra("subOpType", "0");
    }

    /** A message with notification texts alone. */
    private static Intent notice(String title, String body) {
        // setPackage keeps resolution inside this app, so queryIntentServices below finds only
        // this app's handlers; the gcm.notification keys carry the two texts.
        return new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("from", "push-sender").putExtra("gcm.notification.title", title).putExtra("gcm.notification.body", body);
    }

    private static String opens(Notification notification) {
        // The shadow returns the Intent the PendingIntent was made from; its component class is
        // the activity a tap opens.
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void aShareMessageBecomesANotificationThatOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        // LoginActivity sets the app's context at every start of the app
        CVUtilMethods.appContext = app;
        // The texts can be empty here because only the action and package decide the handler;
        // get(0) must be this app's service.
        List<ResolveInfo> handlers = app.getPackageManager().queryIntentServices(message("", ""), 0);
        assertEquals(CVFirebaseMessagingService.class.getName(), handlers.get(0).serviceInfo.name);

        ServiceController<CVFirebaseMessagingService> service = Robolectric.buildService(CVFirebaseMessagingService.class,
                message("Bob shared a folder", "Plans is shared with you")).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals("Bob shared a folder", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Plans is shared with you", shown.extras.getString(Notification.EXTRA_TEXT));
        // the message's own data (shared by another user) makes its notification open the tour
        assertEquals(ApplicationFeaturesTourActivity.class.getName(), opens(shown));

        // a later message without share data opens the landing list
        service.withIntent(notice("Storage almost full", "Free up space")).startCommand(0, 2);
        // The first notification is looked up again under id 0 after the second start, so it now
        // has to carry the notice's title and open the landing list.
        shown = shadowOf(notifications).getNotification(0);
        assertEquals("Storage almost full", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(LandingPageListActivity.class.getName(), opens(shown));
    }
}
