// Stand-in for HockeyApp's crash manager, written from the app's calls: there is no crash server to send to.
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {

	public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
	}
}
