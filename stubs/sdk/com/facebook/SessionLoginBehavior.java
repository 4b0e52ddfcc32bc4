// Stand-in for the Facebook SDK's login behaviour choice, written from the app's calls.
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
