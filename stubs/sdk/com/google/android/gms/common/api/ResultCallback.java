// Stand-in for Google Play services' ResultCallback, written from the app's calls.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
	void onResult(R result);
}
