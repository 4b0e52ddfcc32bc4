/*
 * Holds one key and its count inside a job report bucket, and parcels them as a string followed by
 * an int.
 */
package com.cyrerix.SugarDrone.Models;

import android.os.Parcel;
import android.os.Parcelable;

public class JobReportBucketItemModel implements Parcelable {
	private String key;
	private int count;

	/**
	 * Starts from an empty key and a zero count, so a fresh item has no null key unless a setter
	 * passes one.
	 */
	public JobReportBucketItemModel() {
		key = "";
		count = 0;
	}

	/**
	 * Reads in the same order writeToParcel writes: the key, then the count.
	 */
	private JobReportBucketItemModel(Parcel in) {
		this();

		key = in.readString();
		count = in.readInt();
	}

	public static final Parcelable.Creator<JobReportBucketItemModel> CREATOR = new Parcelable.Creator<JobReportBucketItemModel>() {
		public JobReportBucketItemModel createFromParcel(Parcel in) {
			return new JobReportBucketItemModel(in);
		}

		public JobReportBucketItemModel[] newArray(int size) {
			return new JobReportBucketItemModel[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(key);
		dest.writeInt(count);
	}

	public String getKey() { return this.key; }
	public void setKey(String value) { this.key = value; }

	public int getCount() { return this.count; }
	public void setCount(int value) { this.count = value; }
}
