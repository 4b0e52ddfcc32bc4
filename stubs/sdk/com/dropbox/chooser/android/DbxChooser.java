// Stand-in for the Dropbox Chooser, written from the app's calls: it hands off to the Dropbox app
// (ACTION_CHOOSE) and reads the picked file from its result: the link as the result's data, the size
// in bytes as extra "size".
package com.dropbox.chooser.android;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

public class DbxChooser {

	public static final String ACTION_CHOOSE = "com.dropbox.android.intent.action.CHOOSE";

	public enum ResultType {
		FILE_CONTENT
	}

	private final String appKey;
	private ResultType resultType;

	public DbxChooser(String appKey) {
		this.appKey = appKey;
	}

	public DbxChooser forResultType(ResultType resultType) {
		this.resultType = resultType;
		return this;
	}

	public void launch(Fragment fragment, int requestCode) {
		fragment.startActivityForResult(new Intent(ACTION_CHOOSE).putExtra("app_key", appKey)
				.putExtra("result_type", resultType.name()), requestCode);
	}

	public static class Result {
		private final Intent data;

		public Result(Intent data) {
			this.data = data;
		}

		public Uri getLink() {
			return data.getData();
		}

		public long getSize() {
			return data.getLongExtra("size", 0);
		}
	}
}
