/*
 * Holds one job listing as shown in a list. It adds company, pay, location, teaser, requirements
 * and user flags (applied, saved, viewed, selected) to the DID and title inherited from JobModel.
 * Instances cross Android component boundaries as Parcelables: writeToParcel flattens every field
 * in a fixed order, and the private Parcel constructor, reached through CREATOR, reads them back
 * in that same order. The posted date travels as a DateConvert string and the flags travel as 1/0
 * ints; the remaining members are plain getters and setters with no checks.
 */
package com.cyrerix.SugarDrone.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrerix.SugarDrone.Utils.DateConvert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ListedJobModel extends JobModel implements Parcelable {

	private String companyName, employmentType, location, pay;

	/**
	 * Per-user state flags; all four travel in the parcel, so a new flag must be added to both
	 * parcel methods at matching positions.
	 */
	private boolean isApplied = false, isSaved = false, isViewed = false, isSelected = false;

	private String teaser, detailsUrl;

	/**
	 * Carried through the parcel unchanged; neither the setter nor the parcel reader checks its
	 * range.
	 */
	private int numberOfAdditionalJobs;

	private List<String> requirements;
	private String companyDid, groupingValue;
	private Date posted;

	public ListedJobModel() {
		super();
		isApplied = false;
		isSaved = false;
		isViewed = false;
		isSelected = false;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a Parcel has no field names, so
	 * one misplaced read shifts every later value into the wrong field.
	 */
	private ListedJobModel(Parcel in) {
		super();
		isApplied = false;
		isSaved = false;
		isViewed = false;
		isSelected = false;

		companyName = in.readString();
		did = in.readString();
		employmentType = in.readString();
		// Any int other than 1 reads as false, which matches the 1/0 written for each flag.
		isApplied = in.readInt() == 1;
		isSaved = in.readInt() == 1;
		isViewed = in.readInt() == 1;
		location = in.readString();
		pay = in.readString();
		// The date is parsed back from the string that DateConvert.ToSqlString produced on the
		// write side.
		posted = DateConvert.FromSqlString(in.readString());
		title = in.readString();
		teaser = in.readString();
		// readStringList fills an existing list, so an empty one is created first; each
		// unparcelled instance gets its own list.
		requirements = new ArrayList<String>();
		in.readStringList(requirements);
		detailsUrl = in.readString();
		isSelected = (in.readInt() == 1);
		companyDid = in.readString();
		numberOfAdditionalJobs = in.readInt();
		groupingValue = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(companyName);
		dest.writeString(did);
		dest.writeString(employmentType);
		dest.writeInt(isApplied ? 1 : 0);
		dest.writeInt(isSaved ? 1 : 0);
		dest.writeInt(isViewed ? 1 : 0);
		dest.writeString(location);
		dest.writeString(pay);
		dest.writeString(DateConvert.ToSqlString(posted));
		dest.writeString(title);
		dest.writeString(teaser);
		dest.writeStringList(requirements);
		dest.writeString(detailsUrl);
		dest.writeInt(isSelected ? 1 : 0);
		dest.writeString(companyDid);
		dest.writeInt(numberOfAdditionalJobs);
		dest.writeString(groupingValue);
	}

	/**
	 * Android looks up this public static CREATOR by name to rebuild single instances and arrays
	 * when unparcelling.
	 */
	public static final Parcelable.Creator<ListedJobModel> CREATOR = new Parcelable.Creator<ListedJobModel>() {

		@Override
		public ListedJobModel createFromParcel(Parcel source) {
			return new ListedJobModel(source);
		}

		@Override
		public ListedJobModel[] newArray(int size) {
			return new ListedJobModel[size];
		}
	};

	public String getTeaser() {
		return teaser;
	}

	public void setTeaser(String teaser) {
		this.teaser = teaser;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public String getEmploymentType() {
		return employmentType;
	}

	public void setEmploymentType(String employmentType) {
		this.employmentType = employmentType;
	}

	public boolean getIsApplied() {
		return isApplied;
	}

	public void setIsApplied(boolean isApplied) {
		this.isApplied = isApplied;
	}

	public boolean getIsSaved() {
		return isSaved;
	}

	public void setIsSaved(boolean isSaved) {
		this.isSaved = isSaved;
	}

	public boolean getIsViewed() {
		return isViewed;
	}

	public void setIsViewed(boolean isViewed) {
		this.isViewed = isViewed;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getPay() {
		return pay;
	}

	public void setPay(String pay) {
		this.pay = pay;
	}

	public Date getPosted() {
		return posted;
	}

	public void setPosted(Date posted) {
		this.posted = posted;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the stored list itself, so a caller that modifies it changes this model's
	 * requirements.
	 */
	public List<String> getApplyRequirements() {
		return requirements;
	}

	public void setApplyRequirements(List<String> applyRequirements) {
		this.requirements = applyRequirements;
	}

	public String getDetailsUrl() {
		return this.detailsUrl;
	}

	public void setDetailsUrl(String value) {
		detailsUrl = value;
	}

	public boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean value) {
		isSelected = value;
	}

	public String getCompanyDid() {
		return companyDid;
	}

	public void setCompanyDid(String value) {
		companyDid = value;
	}

	public int getNumberOfAdditionalJobs() {
		return this.numberOfAdditionalJobs;
	}

	public void setNumberOfAdditionalJobs(int value) {
		numberOfAdditionalJobs = value;
	}

	public String getGroupingValue() {
		return groupingValue;
	}

	public void setGroupingValue(String groupingValue) {
		this.groupingValue = groupingValue;
	}

}
