// Stand-in for Google Tag Manager, written from the app's calls: there is no network container, so
// the load gives the app's default container (a raw resource) and reports whether it could be read.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public class TagManager {

	private static TagManager instance;
	private final Context context;
	private final DataLayer dataLayer = new DataLayer();

	private TagManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized TagManager getInstance(Context context) {
		if (instance == null) {
			instance = new TagManager(context);
		}
		return instance;
	}

	public DataLayer getDataLayer() {
		return dataLayer;
	}

	public void setVerboseLoggingEnabled(boolean enabled) {
	}

	// The callback arrives on the main thread, well within any timeout.
	public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, final int defaultContainerResourceId) {
		return (callback, maxTime, timeUnit) -> new Handler(Looper.getMainLooper()).post(
				() -> callback.onResult(new ContainerHolder(new Status(canRead(defaultContainerResourceId)))));
	}

	private boolean canRead(int resourceId) {
		try {
			context.getResources().openRawResource(resourceId).close();
			return true;
		} catch (Resources.NotFoundException | IOException e) {
			return false;
		}
	}
}
