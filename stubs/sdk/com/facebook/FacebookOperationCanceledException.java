// Stand-in for the Facebook SDK's cancel exception, written from the app's calls.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
}
