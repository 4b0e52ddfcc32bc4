// Stand-in for HockeyApp's exception handler, written from the app's calls: a saved crash goes to the log.
package net.hockeyapp.android;

import android.util.Log;

public class ExceptionHandler {

	public static void saveException(Throwable exception, CrashManagerListener listener) {
		Log.e("HockeyApp", "crash saved", exception);
	}
}
