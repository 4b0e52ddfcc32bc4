/*
 * Carries the details of one job: the did and title inherited from JobModel, address, contact,
 * requirement and company fields, a category list, four yes/no flags, coordinates and a posting
 * date. Instances are filled through setters after the empty constructor, or rebuilt by CREATOR
 * from a Parcel, reading each field in the sequence writeToParcel wrote it. Strings and the array
 * cross the parcel as they are, the flags as ints, and the date as text through DateConvert.
 */
package com.cyrerix.SugarDrone.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrerix.SugarDrone.Utils.DateConvert;

import java.util.Date;

/**
 * Full job details as loaded by DetailedJobLoader. Flags default to false. Parcel field order must
 * match between the constructor and writeToParcel.
 */
public class DetailedJobModel extends JobModel implements Parcelable {

	/**
	 * Every text field starts null; one that is never set is written to the parcel and read back
	 * as null.
	 */
	private String applyUrl, city, companyImageUrl, companyName, contactFax, contactName, contactPhone;
	private String country, degreeRequired, description, displayJobId, division, employmentType;
	private String experienceRequired, metro, requirements, state, street1, street2, travelRequired, jobTrackingURL;
	/**
	 * May be null; writeStringArray and createStringArray carry null across as null.
	 */
	private String[] categories;
	private boolean isExternalApply = false, isScreener = false, isManagesOthers = false, isRelocationCovered = false;
	/**
	 * Coordinates are 0.0 when never set, which cannot be told apart from a real 0.0 value.
	 */
	private double latitude, longitude;
	private Date posted;

	/**
	 * Fields not set afterwards keep null, false or 0.0.
	 */
	public DetailedJobModel() {
	}

	/**
	 * Reads did and title, the 21 strings from applyUrl to jobTrackingURL, the categories array,
	 * the four flags, the two coordinates, then posted, in exactly the order writeToParcel writes
	 * them.
	 */
	private DetailedJobModel(Parcel in) {
		did = in.readString();
		title = in.readString();
		applyUrl = in.readString();
		city = in.readString();
		companyImageUrl = in.readString();
		companyName = in.readString();
		contactFax = in.readString();
		contactName = in.readString();
		contactPhone = in.readString();
		country = in.readString();
		degreeRequired = in.readString();
		description = in.readString();
		displayJobId = in.readString();
		division = in.readString();
		employmentType = in.readString();
		experienceRequired = in.readString();
		metro = in.readString();
		requirements = in.readString();
		state = in.readString();
		street1 = in.readString();
		street2 = in.readString();
		travelRequired = in.readString();
		jobTrackingURL = in.readString();
		categories = in.createStringArray();
		// Each flag is read as an int; only 1 gives true, and any other value gives false.
		isExternalApply = in.readInt() == 1;
		isScreener = in.readInt() == 1;
		isManagesOthers = in.readInt() == 1;
		isRelocationCovered = in.readInt() == 1;
		latitude = in.readDouble();
		longitude = in.readDouble();
		// posted is parsed back by DateConvert.FromSqlString from the text ToSqlString wrote.
		posted = DateConvert.FromSqlString(in.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// If a new string were written after applyUrl but not read there, city would receive the
		// new value, companyImageUrl would receive the city, and every later field would shift by
		// one.
		dest.writeString(did);
		dest.writeString(title);
		dest.writeString(applyUrl);
		dest.writeString(city);
		dest.writeString(companyImageUrl);
		dest.writeString(companyName);
		dest.writeString(contactFax);
		dest.writeString(contactName);
		dest.writeString(contactPhone);
		dest.writeString(country);
		dest.writeString(degreeRequired);
		dest.writeString(description);
		dest.writeString(displayJobId);
		dest.writeString(division);
		dest.writeString(employmentType);
		dest.writeString(experienceRequired);
		dest.writeString(metro);
		dest.writeString(requirements);
		dest.writeString(state);
		dest.writeString(street1);
		dest.writeString(street2);
		dest.writeString(travelRequired);
		dest.writeString(jobTrackingURL);
		dest.writeStringArray(categories);
		// true is written as 1 and false as 0, matching the == 1 test in the constructor.
		dest.writeInt(isExternalApply ? 1 : 0);
		dest.writeInt(isScreener ? 1 : 0);
		dest.writeInt(isManagesOthers ? 1 : 0);
		dest.writeInt(isRelocationCovered ? 1 : 0);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(DateConvert.ToSqlString(posted));
	}

	/**
	 * The creator Android uses to rebuild instances from a parcel and to allocate typed arrays.
	 */
	public static final Parcelable.Creator<DetailedJobModel> CREATOR = new Parcelable.Creator<DetailedJobModel>() {

		@Override
		public DetailedJobModel createFromParcel(Parcel source) {
			return new DetailedJobModel(source);
		}

		@Override
		public DetailedJobModel[] newArray(int size) {
			return new DetailedJobModel[size];
		}
	};

	/**
	 * did and title are JobModel fields; these accessors read and write them directly.
	 */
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

	public String getApplyUrl() {
		return applyUrl;
	}

	public void setApplyUrl(String applyUrl) {
		this.applyUrl = applyUrl;
	}

	/**
	 * Returns the stored array itself, so a caller's changes to its elements show up in this
	 * model.
	 */
	public String[] getCategories() {
		return categories;
	}

	/**
	 * Keeps the caller's array reference without copying it.
	 */
	public void setCategories(String[] categories) {
		this.categories = categories;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCompanyImageUrl(String companyImageUrl) {
		this.companyImageUrl = companyImageUrl;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getContactFax() {
		return contactFax;
	}

	public void setContactFax(String contactFax) {
		this.contactFax = contactFax;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getContactPhone() {
		return contactPhone;
	}

	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setDegreeRequired(String degreeRequired) {
		this.degreeRequired = degreeRequired;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDisplayJobId(String displayJobId) {
		this.displayJobId = displayJobId;
	}

	public void setDivision(String division) {
		this.division = division;
	}

	public void setEmploymentType(String employmentType) {
		this.employmentType = employmentType;
	}

	public String getExperienceRequired() {
		return experienceRequired;
	}

	public void setExperienceRequired(String experienceRequired) {
		this.experienceRequired = experienceRequired;
	}

	/**
	 * The flag getters use the getIs prefix, and the setters mirror it with setIs.
	 */
	public boolean getIsExternalApply() {
		return isExternalApply;
	}

	public void setIsExternalApply(boolean isExternalApply) {
		this.isExternalApply = isExternalApply;
	}

	public boolean getIsScreener() {
		return isScreener;
	}

	public void setIsScreener(boolean isScreener) {
		this.isScreener = isScreener;
	}

	public boolean getIsManagesOthers() {
		return isManagesOthers;
	}

	public void setIsManagesOthers(boolean isManagesOthers) {
		this.isManagesOthers = isManagesOthers;
	}

	public boolean getIsRelocationCovered() {
		return isRelocationCovered;
	}

	public void setIsRelocationCovered(boolean isRelocationCovered) {
		this.isRelocationCovered = isRelocationCovered;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setMetro(String metro) {
		this.metro = metro;
	}

	public void setPosted(Date posted) {
		this.posted = posted;
	}

	public String getRequirements() {
		return requirements;
	}

	public void setRequirements(String requirements) {
		this.requirements = requirements;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getStreet1() {
		return street1;
	}

	public void setStreet1(String street1) {
		this.street1 = street1;
	}

	public String getStreet2() {
		return street2;
	}

	public void setStreet2(String street2) {
		this.street2 = street2;
	}

	public String getTravelRequired() {
		return travelRequired;
	}

	public void setTravelRequired(String travelRequired) {
		this.travelRequired = travelRequired;
	}

	public String getJobTrackingURL() {
		return jobTrackingURL;
	}

	public void setJobTrackingURL(String jobTrackingURL) {
		this.jobTrackingURL = jobTrackingURL;
	}
}
