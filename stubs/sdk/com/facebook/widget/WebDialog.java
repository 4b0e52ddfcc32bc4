// Stand-in for the Facebook SDK's feed dialog, written from the app's calls: there is no Facebook to
// post to, so showing it completes the post at once (on the main looper) with a new post id.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {

	private static int posts;
	private final OnCompleteListener listener;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private WebDialog(OnCompleteListener listener) {
		this.listener = listener;
	}

	public void show() {
		final Bundle values = new Bundle();
		values.putString("post_id", "post_" + (++posts));
		new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(values, null));
	}

	public static class FeedDialogBuilder {
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(listener);
		}
	}
}
