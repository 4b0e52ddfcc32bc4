/*
 * Carries a resume's externalId, title and text, and lets Android pass it between components as a
 * Parcelable. writeToParcel writes the three strings, and CREATOR rebuilds a model by handing the
 * parcel to the private constructor, which reads them back.
 */
package com.cyrerix.SugarDrone.Models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A stored resume of the user. Parcel field order must match between the constructor and
 * writeToParcel.
 */
public class ListedResumeModel implements Parcelable {

	private String externalId, title, text;

	public ListedResumeModel() {
	}

	private ListedResumeModel(Parcel in) {
		externalId = in.readString();
		title = in.readString();
		text = in.readString();
	}

	@Override
	public int describeContents() {
		// 0 because the parcel holds only strings, with no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(externalId);
		dest.writeString(title);
		dest.writeString(text);
	}

	/**
	 * Android looks up this static field by name to rebuild models; newArray only sizes an array
	 * whose slots start null.
	 */
	public static final Parcelable.Creator<ListedResumeModel> CREATOR = new Parcelable.Creator<ListedResumeModel>() {

		@Override
		public ListedResumeModel createFromParcel(Parcel source) {
			return new ListedResumeModel(source);
		}

		@Override
		public ListedResumeModel[] newArray(int size) {
			return new ListedResumeModel[size];
		}
	};

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
