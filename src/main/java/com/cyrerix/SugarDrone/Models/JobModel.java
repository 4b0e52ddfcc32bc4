/*
 * Abstract Parcelable base that holds a did and a title, which subclasses expose through the
 * abstract accessors.
 */
package com.cyrerix.SugarDrone.Models;

import android.os.Parcelable;

public abstract class JobModel implements Parcelable {

	protected String did;
	protected String title;

	public abstract String getDid();
	public abstract void setDid(String did);

	public abstract String getTitle();
	public abstract void setTitle(String title);
}
