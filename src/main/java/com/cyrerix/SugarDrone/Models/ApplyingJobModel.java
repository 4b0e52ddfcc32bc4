/*
 * Holds one pending application: the job did and title from JobModel, the resume did, the stored
 * request, the table row id, a try count and the creation date. It travels in a Bundle or Intent
 * through Parcelable: did and title are written first, then the two strings, the two ints, and the
 * date as text.
 */
package com.cyrerix.SugarDrone.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrerix.SugarDrone.Utils.DateConvert;

import java.util.Date;

/**
 * An application waiting in the applyingJob table to be sent. requestXML holds the ready request
 * of an anonymous apply (resumeDid "FAKE"). Parcel field order must match between the constructor
 * and writeToParcel.
 */
public class ApplyingJobModel extends JobModel implements Parcelable {

	private String resumeDid, requestXML;
	/**
	 * Both counters are 0 when built through the empty constructor until their setters are called.
	 */
	private int rowId, tryCount;
	private Date created;

	public ApplyingJobModel() {
	}

	/**
	 * Android's Parcelable machinery reaches this private constructor only through
	 * CREATOR.createFromParcel.
	 */
	private ApplyingJobModel(Parcel in) {
		did = in.readString();
		title = in.readString();
		resumeDid = in.readString();
		requestXML = in.readString();
		rowId = in.readInt();
		tryCount = in.readInt();
		// created arrives as the text DateConvert.ToSqlString wrote, not as a Date object, and is
		// parsed back by FromSqlString.
		created = DateConvert.FromSqlString(in.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(did);
		dest.writeString(title);
		dest.writeString(resumeDid);
		dest.writeString(requestXML);
		dest.writeInt(rowId);
		dest.writeInt(tryCount);
		dest.writeString(DateConvert.ToSqlString(created));
	}

	/**
	 * The creator Android uses to rebuild instances from a parcel and to allocate typed arrays.
	 */
	public static final Parcelable.Creator<ApplyingJobModel> CREATOR = new Parcelable.Creator<ApplyingJobModel>() {

		@Override
		public ApplyingJobModel createFromParcel(Parcel source) {
			return new ApplyingJobModel(source);
		}

		@Override
		public ApplyingJobModel[] newArray(int size) {
			return new ApplyingJobModel[size];
		}
	};

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getResumeDid() {
		return resumeDid;
	}

	public void setResumeDid(String resumeDid) {
		this.resumeDid = resumeDid;
	}

	public String getRequestXML() {
		return requestXML;
	}

	public void setRequestXML(String requestXML) {
		this.requestXML = requestXML;
	}

	public int getRowId() {
		return rowId;
	}

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public int getTryCount() {
		return tryCount;
	}

	public void setTryCount(int tryCount) {
		this.tryCount = tryCount;
	}

	public void setCreated(Date created) {
		this.created = created;
	}
}
