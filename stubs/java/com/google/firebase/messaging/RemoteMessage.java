/*
 * Stand-in for Firebase Cloud Messaging, which needs Google Play services that no machine here
 * has. A message as it arrives in the service's intent extras: "from" names the sender,
 * "gcm.notification.title" and "gcm.notification.body" make the notification part, "google.*" and
 * "gcm.*" keys are the transport's own, and every other string extra is the message's data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

	static final String KEY_FROM = "from";
	static final String KEY_NOTIFICATION_TITLE = "gcm.notification.title";
	static final String KEY_NOTIFICATION_BODY = "gcm.notification.body";

	private final Bundle bundle;
	private Map<String, String> data;

	public RemoteMessage(Bundle bundle) {
		this.bundle = bundle == null ? new Bundle() : new Bundle(bundle);
	}

	public String getFrom() {
		return bundle.getString(KEY_FROM);
	}

	/** The data payload: the extras that are not the sender, the notification or transport keys. */
	public Map<String, String> getData() {
		if (data == null) {
			Map<String, String> values = new HashMap<>();
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				if (value instanceof String && !key.equals(KEY_FROM) && !key.equals("collapse_key")
						&& !key.startsWith("google.") && !key.startsWith("gcm.")) {
					values.put(key, (String) value);
				}
			}
			data = Collections.unmodifiableMap(values);
		}
		return data;
	}

	/** The notification part, or null when the message carries none. */
	public Notification getNotification() {
		String title = bundle.getString(KEY_NOTIFICATION_TITLE);
		String body = bundle.getString(KEY_NOTIFICATION_BODY);
		if (title == null && body == null) {
			return null;
		}
		return new Notification(title, body);
	}

	/** Title and body shown to the user. */
	public static class Notification {

		private final String title;
		private final String body;

		Notification(String title, String body) {
			this.title = title;
			this.body = body;
		}

		public String getTitle() {
			return title;
		}

		public String getBody() {
			return body;
		}
	}
}
