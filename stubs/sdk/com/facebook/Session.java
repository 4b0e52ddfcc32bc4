// Stand-in for the Facebook SDK 3.x session, written from the app's calls. Login hands off to the
// Facebook app (ACTION_LOGIN, extra "permissions"); its result (extra "access_token") opens the
// session once the caller passes it on through UiLifecycleHelper.onActivityResult. Status callbacks
// are posted to the main looper.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public static final String ACTION_LOGIN = "com.facebook.LOGIN";
	static final int LOGIN_REQUEST = 0xface;

	private static Session activeSession;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private OpenRequest pending;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private final Fragment fragment;
		private StatusCallback callback;
		private List<String> permissions = new ArrayList<String>();

		public OpenRequest(Fragment fragment) {
			this.fragment = fragment;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		// The hand-off is the same whatever the audience or login behaviour.
		public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
			return this;
		}
	}

	public static class NewPermissionsRequest extends OpenRequest {
		public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
			super(fragment);
			setPermissions(permissions);
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Context and allowLoginUI are ignored here: this stub always creates a new session and starts
	 * the login hand-off, whereas the SDK does not show login UI when allowLoginUI is false.
	 */
	public static Session openActiveSession(Context context, Fragment fragment, boolean allowLoginUI, StatusCallback callback) {
		activeSession = new Session();
		activeSession.authorize(new OpenRequest(fragment).setCallback(callback));
		return activeSession;
	}

	public void openForRead(OpenRequest request) {
		authorize(request);
	}

	public void openForPublish(OpenRequest request) {
		authorize(request);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		authorize(request);
	}

	/**
	 * The SDK also deletes the cached token from its token storage; this stub only clears the
	 * in-memory fields and notifies callbacks.
	 */
	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		accessToken = null;
		permissions.clear();
		notifyCallbacks(null);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	void addCallback(StatusCallback callback) {
		callbacks.add(callback);
	}

	void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	private void authorize(OpenRequest request) {
		pending = request;
		if (request.callback != null) {
			callbacks.add(request.callback);
		}
		if (!isOpened()) {
			state = SessionState.OPENING;
		}
		request.fragment.startActivityForResult(new Intent(ACTION_LOGIN)
				.putStringArrayListExtra("permissions", new ArrayList<String>(request.permissions)), LOGIN_REQUEST);
	}

	void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != LOGIN_REQUEST || pending == null) {
			return;
		}
		String token = resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra("access_token") : null;
		if (token != null) {
			accessToken = token;
			permissions.addAll(pending.permissions);
			state = SessionState.OPENED;
		} else if (!isOpened()) {
			state = SessionState.CLOSED_LOGIN_FAILED;
		}
		pending = null;
		notifyCallbacks(token == null ? new FacebookOperationCanceledException() : null);
	}

	private void notifyCallbacks(final Exception exception) {
		new Handler(Looper.getMainLooper()).post(() -> {
			for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
				callback.call(this, state, exception);
			}
		});
	}
}
