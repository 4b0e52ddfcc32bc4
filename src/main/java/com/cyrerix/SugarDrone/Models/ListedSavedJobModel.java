/*
 * Holds a saved job together with the résumé and cover letter chosen for it, local and delete
 * flags, created and applied dates, a survey answer and a notification ID. Both constructors start
 * every string at "" and isLocal at true, then the Parcel constructor overwrites each field in the
 * order writeToParcel writes them. Dates travel as DateConvert strings and booleans as 1/0 ints.
 * getApplied substitutes the epoch for a missing date, and equals treats two models as the same
 * saved job only when their DIDs match.
 */
package com.cyrerix.SugarDrone.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrerix.SugarDrone.Utils.DateConvert;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.util.Date;

public class ListedSavedJobModel extends JobModel implements Parcelable {

	/**
	 * isLocal starts true while the other flags start false; both constructors repeat these
	 * defaults.
	 */
	private boolean isApplied = false, isLocal = true, isDelete = false;

	/**
	 * Strings start empty rather than null, but a setter or a parcel read can still store null in
	 * any of them.
	 */
	private String resumeTitle = "", resumeText = "", coverLetterTitle = "", coverLetterText = "", description = "", location = "", company = "";

	private int surveyAnswer = 0, notificationID = 0;

	private Date created, applied;

	public ListedSavedJobModel() {
		super();
		isApplied = false;
		isLocal = true;
		isDelete = false;
		resumeTitle = "";
		resumeText = "";
		coverLetterTitle = "";
		coverLetterText = "";
		description = "";
		location = "";
		company = "";
		surveyAnswer = 0;
		notificationID = 0;
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them; moving one read without its
	 * matching write shifts every later field.
	 */
	private ListedSavedJobModel(Parcel in) {
		super();
		isApplied = false;
		isLocal = true;
		isDelete = false;
		resumeTitle = "";
		resumeText = "";
		coverLetterTitle = "";
		coverLetterText = "";
		description = "";
		location = "";
		company = "";
		surveyAnswer = 0;
		notificationID = 0;

		did = in.readString();
		// Only the int 1 reads as true, matching the 1/0 encoding used on write.
		isApplied = in.readInt() == 1;
		isLocal = in.readInt() == 1;
		isDelete = in.readInt() == 1;
		// Both dates are parsed back from the strings DateConvert.ToSqlString wrote; created comes
		// before applied on both sides.
		created = DateConvert.FromSqlString(in.readString());
		applied = DateConvert.FromSqlString(in.readString());
		title = in.readString();
		resumeTitle = in.readString();
		resumeText = in.readString();
		coverLetterTitle = in.readString();
		coverLetterText = in.readString();
		description = in.readString();
		location = in.readString();
		company = in.readString();
		surveyAnswer = in.readInt();
		notificationID = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(did);
		dest.writeInt(isApplied ? 1 : 0);
		dest.writeInt(isLocal ? 1 : 0);
		dest.writeInt(isDelete ? 1 : 0);
		dest.writeString(DateConvert.ToSqlString(created));
		// Reads the applied field directly rather than through getApplied, so a null date is
		// passed to DateConvert as null and is not replaced by the epoch.
		dest.writeString(DateConvert.ToSqlString(applied));
		dest.writeString(title);
		dest.writeString(resumeTitle);
		dest.writeString(resumeText);
		dest.writeString(coverLetterTitle);
		dest.writeString(coverLetterText);
		dest.writeString(description);
		dest.writeString(location);
		dest.writeString(company);
		dest.writeInt(surveyAnswer);
		dest.writeInt(notificationID);
	}

	public static final Parcelable.Creator<ListedSavedJobModel> CREATOR = new Parcelable.Creator<ListedSavedJobModel>() {

		@Override
		public ListedSavedJobModel createFromParcel(Parcel source) {
			return new ListedSavedJobModel(source);
		}

		@Override
		public ListedSavedJobModel[] newArray(int size) {
			return new ListedSavedJobModel[size];
		}
	};

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public boolean getIsApplied() {
		return isApplied;
	}

	public void setIsApplied(boolean isApplied) {
		this.isApplied = isApplied;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean getIsLocal() {
		return isLocal;
	}

	public void setIsLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	/**
	 * A missing applied date is replaced by new Date(0), the epoch, and stored, so after the first
	 * call the field is no longer null and later parcels write the epoch.
	 */
	public Date getApplied() {
		if (this.applied == null) {
			this.applied = new Date(0);
		}
		return this.applied;
	}

	public void setApplied(Date applied) {
		this.applied = applied;
	}

	public boolean getIsDelete() {
		return isDelete;
	}

	public void setIsDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	public String getResumeTitle() {
		return this.resumeTitle;
	}

	public void setResumeTitle(String value) {
		resumeTitle = value;
	}

	public String getResumeText() {
		return this.resumeText;
	}

	public void setResumeText(String value) {
		resumeText = value;
	}

	public String getCoverLetterTitle() {
		return this.coverLetterTitle;
	}

	public void setCoverLetterTitle(String value) {
		coverLetterTitle = value;
	}

	public String getCoverLetterText() {
		return this.coverLetterText;
	}

	public void setCoverLetterText(String value) {
		coverLetterText = value;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String value) {
		description = value;
	}

	public String getLocation() {
		return this.location;
	}

	public void setLocation(String value) {
		location = value;
	}

	public String getCompany() {
		return this.company;
	}

	public void setCompany(String value) {
		company = value;
	}

	public int getSurveyAnswer() {
		return this.surveyAnswer;
	}

	public void setSurveyAnswer(int value) {
		surveyAnswer = value;
	}

	public int getNotificationID() {
		return this.notificationID;
	}

	public void setNotificationID(int value) {
		notificationID = value;
	}

	@Override
	public boolean equals(Object obj) {
		boolean isEqual = false;

		// A null argument or any object that is not a ListedSavedJobModel, a ListedJobModel for
		// example, is never equal.
		if (obj != null && obj instanceof ListedSavedJobModel) {
			ListedSavedJobModel jm = (ListedSavedJobModel) obj;

			if (Utility.isStringNullOrEmpty(this.getDid()) == false
					&& Utility.isStringNullOrEmpty(jm.getDid()) == false) {
				isEqual = this.getDid().equals(jm.getDid());
			}
		}

		return isEqual;
	}
}
