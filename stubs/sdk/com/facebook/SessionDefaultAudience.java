// Stand-in for the Facebook SDK's audience choice, written from the app's calls.
package com.facebook;

public enum SessionDefaultAudience {
	FRIENDS
}
