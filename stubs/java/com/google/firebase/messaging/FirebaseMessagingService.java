/*
 * Stand-in for Firebase Cloud Messaging, which needs Google Play services that no machine here
 * has. A service started with a message intent: handleIntent turns the intent's extras into a
 * RemoteMessage and hands it to onMessageReceived, then the service stops once no other start is
 * pending.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class FirebaseMessagingService extends Service {

	private static final String TAG = "FirebaseMessaging";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			handleIntent(intent);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	public void handleIntent(Intent intent) {
		onMessageReceived(new RemoteMessage(intent.getExtras()));
	}

	/** Subclasses act on the message; the base only logs its arrival. */
	public void onMessageReceived(RemoteMessage message) {
		Log.d(TAG, "Message from " + message.getFrom() + " with " + message.getData().size() + " data values");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
