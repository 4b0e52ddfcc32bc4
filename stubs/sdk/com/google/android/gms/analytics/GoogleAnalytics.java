// Stand-in for Google Analytics, written from the app's calls: no hits leave the device.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	// Hits are dropped anyway, so opting out changes nothing here.
	public void setAppOptOut(boolean optOut) {
	}

	public Logger getLogger() {
		return new Logger();
	}

	public Tracker newTracker(int configResId) {
		return new Tracker();
	}

	public static class Logger {
		public void setLogLevel(int level) {
		}
	}
}
