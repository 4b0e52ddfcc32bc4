// Stand-in for Tag Manager's ContainerHolder, written from the app's calls.
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Status;

public class ContainerHolder {

	private final Status status;

	ContainerHolder(Status status) {
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}
}
