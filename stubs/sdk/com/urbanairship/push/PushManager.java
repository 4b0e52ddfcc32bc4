// Stand-in for Urban Airship's PushManager, written from the app's calls. Registration and pushes
// reach the app's intent receiver as broadcasts; deliverPush is how a push arrives on this device.
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.UAirship;

import java.util.Map;
import java.util.UUID;

public class PushManager {

	public static final String ACTION_REGISTRATION_FINISHED = "com.urbanairship.push.REGISTRATION_FINISHED";
	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
	public static final String EXTRA_APID = "com.urbanairship.push.APID";
	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

	private static final PushManager instance = new PushManager();
	/**
	 * A new random APID each time the process starts, where the real library keeps one per
	 * install.
	 */
	private final String apid = UUID.randomUUID().toString();
	private Class<? extends BroadcastReceiver> intentReceiver;
	private BasicPushNotificationBuilder notificationBuilder;
	private boolean enabled;
	private int notificationId;

	public static PushManager shared() {
		return instance;
	}

	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
		intentReceiver = receiver;
	}

	public void setNotificationBuilder(BasicPushNotificationBuilder builder) {
		notificationBuilder = builder;
	}

	public void enablePush() {
		enabled = true;
		// Registration finishes at once with a broadcast, not after a round trip to the push
		// service as in the real library.
		send(new Intent(ACTION_REGISTRATION_FINISHED).putExtra(EXTRA_APID, apid));
	}

	public void disablePush() {
		enabled = false;
	}

	/** A push sent to this device; dropped while push is disabled, as no registration exists. */
	public void deliverPush(String alert, Map<String, String> extras) {
		if (!enabled) {
			return;
		}
		Notification notification = notificationBuilder == null ? null : notificationBuilder.buildNotification(alert, extras);
		if (notification != null) {
			((NotificationManager) UAirship.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE))
					.notify(++notificationId, notification);
		}
		Intent intent = new Intent(ACTION_PUSH_RECEIVED).putExtra(EXTRA_ALERT, alert);
		for (Map.Entry<String, String> extra : extras.entrySet()) {
			intent.putExtra(extra.getKey(), extra.getValue());
		}
		send(intent);
	}

	private void send(Intent intent) {
		Context context = UAirship.getApplicationContext();
		context.sendBroadcast(intent.setClass(context, intentReceiver));
	}
}
