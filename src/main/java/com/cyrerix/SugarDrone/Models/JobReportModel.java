/*
 * Top of a three-level job report: a job did, a total application count and a list of buckets,
 * each of which holds keyed counts. Parcelling writes the did, then the total, then the buckets,
 * and each bucket writes its own items, which are rebuilt through their own CREATOR.
 */
package com.cyrerix.SugarDrone.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class JobReportModel implements Parcelable {
	private String jobDid;
	private int totalApps;
	private List<JobReportBucketModel> buckets;

	/**
	 * The defaults are an empty did, zero applications and an empty bucket list, which the parcel
	 * constructor then fills.
	 */
	public JobReportModel() {
		jobDid = "";
		totalApps = 0;
		buckets = new ArrayList<JobReportBucketModel>();
	}

	private JobReportModel(Parcel in) {
		this();
		
		jobDid = in.readString();
		totalApps = in.readInt();

		// Must run after the did and total reads to match writeToParcel; each bucket is rebuilt by
		// JobReportBucketModel.CREATOR.
		in.readTypedList(buckets, JobReportBucketModel.CREATOR);
	}

	public static final Parcelable.Creator<JobReportModel> CREATOR = new Parcelable.Creator<JobReportModel>() {
		public JobReportModel createFromParcel(Parcel in) {
			return new JobReportModel(in);
		}

		public JobReportModel[] newArray(int size) {
			return new JobReportModel[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(jobDid);
		dest.writeInt(totalApps);
		
		dest.writeTypedList(buckets);
	}

	public String getJobDid() { return jobDid; }
	public void setJobDid(String value) { jobDid = value; }

	public int getTotalApps() { return totalApps; }
	public void setTotalApps(int value) { totalApps = value; }

	/**
	 * Returns the live list, so buckets added through it become part of this report.
	 */
	public List<JobReportBucketModel> buckets() { return buckets; }
	public void setBuckets(List<JobReportBucketModel> value) { buckets = value; }
}
