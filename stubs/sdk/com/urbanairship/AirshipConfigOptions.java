// Stand-in for Urban Airship's config options, written from the app's calls: the stand-in needs no keys.
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		return new AirshipConfigOptions();
	}
}
