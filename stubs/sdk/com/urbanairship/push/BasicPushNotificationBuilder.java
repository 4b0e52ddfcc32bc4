// Stand-in for Urban Airship's notification builder, written from the app's calls.
package com.urbanairship.push;

import android.app.Notification;

import java.util.Map;

public class BasicPushNotificationBuilder {

	// The stand-in shows no notification of its own; subclasses may build one.
	public Notification buildNotification(String alert, Map<String, String> extras) {
		return null;
	}
}
