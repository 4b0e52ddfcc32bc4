// Stand-in for HockeyApp's crash manager listener, written from the app's calls.
package net.hockeyapp.android;

public abstract class CrashManagerListener {

	public boolean shouldAutoUploadCrashes() {
		return false;
	}
}
