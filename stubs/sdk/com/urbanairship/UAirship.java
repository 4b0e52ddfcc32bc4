// Stand-in for Urban Airship's entry point, written from the app's calls.
package com.urbanairship;

import android.app.Application;
import android.content.Context;

public class UAirship {

	private static Context applicationContext;

	public static void takeOff(Application application, AirshipConfigOptions options) {
		applicationContext = application;
	}

	public static Context getApplicationContext() {
		return applicationContext;
	}
}
