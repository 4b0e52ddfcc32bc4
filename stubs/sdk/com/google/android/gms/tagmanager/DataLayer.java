// Stand-in for Tag Manager's data layer, written from the app's calls: no tags fire, so pushed values go nowhere.
package com.google.android.gms.tagmanager;

public class DataLayer {

	public void push(String key, Object value) {
	}
}
