// Stand-in for the Facebook SDK's user, written from the app's calls (the app reads none of its fields).
package com.facebook.model;

public interface GraphUser {
}
