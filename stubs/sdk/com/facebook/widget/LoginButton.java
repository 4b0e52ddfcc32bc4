// Stand-in for the Facebook SDK's login button, written from the app's calls: a click logs in
// through the active session (or logs out when it is open) and the user is handed to the callback.
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.List;

public class LoginButton extends Button {

	private Fragment fragment;
	private List<String> readPermissions;
	private UserInfoChangedCallback userInfoChangedCallback;

	public interface UserInfoChangedCallback {
		void onUserInfoFetched(GraphUser user);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(v -> onClick());
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions;
	}

	public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
		userInfoChangedCallback = callback;
	}

	private void onClick() {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			session.closeAndClearTokenInformation();
			return;
		}
		if (session == null || session.isClosed()) {
			session = new Session();
			Session.setActiveSession(session);
		}
		session.openForRead(new Session.OpenRequest(fragment).setPermissions(readPermissions)
				.setCallback((s, state, exception) -> {
					if (userInfoChangedCallback != null && (state.isOpened() || state.isClosed())) {
						userInfoChangedCallback.onUserInfoFetched(state.isOpened() ? new GraphUser() {} : null);
					}
				}));
	}
}
