/*
 * Groups JobReportBucketItemModel entries under one type string. It parcels the type first and
 * then the items as a typed list, and it sits inside JobReportModel's bucket list.
 */
package com.cyrerix.SugarDrone.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class JobReportBucketModel implements Parcelable {
	private String type;
	private List<JobReportBucketItemModel> items;

	/**
	 * Starts with an empty type and an empty item list; the parcel constructor uses that list as
	 * the target of readTypedList.
	 */
	public JobReportBucketModel() {
		type = "";
		items = new ArrayList<JobReportBucketItemModel>();
	}

	private JobReportBucketModel(Parcel in) {
		this();

		type = in.readString();

		// Refills the list created by this() through the item CREATOR, so the read order must stay
		// type first, then items.
		in.readTypedList(items, JobReportBucketItemModel.CREATOR);
	}

	public static final Parcelable.Creator<JobReportBucketModel> CREATOR = new Parcelable.Creator<JobReportBucketModel>() {
		public JobReportBucketModel createFromParcel(Parcel in) {
			return new JobReportBucketModel(in);
		}

		public JobReportBucketModel[] newArray(int size) {
			return new JobReportBucketModel[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);

		dest.writeTypedList(items);
	}

	public String getType() { return type; }
	public void setType(String value) { type = value; }

	/**
	 * Returns the live list, so changes made through it change this bucket.
	 */
	public List<JobReportBucketItemModel> items() { return items; }
	public void setItems(List<JobReportBucketItemModel> value) { items = value; }
}
