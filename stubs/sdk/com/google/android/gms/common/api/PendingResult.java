// Stand-in for Google Play services' PendingResult, written from the app's calls.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public interface PendingResult<R> {
	void setResultCallback(ResultCallback<R> callback, long maxTime, TimeUnit timeUnit);
}
