/*
 * Holds one set of job-search criteria (keyword, location, radius, days, filters and flags) and
 * passes it between Android components as a Parcelable. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them, so the two must change together. getCopy, equals
 * and hashCode each use only some of the fields. rowId and totalCount are left out of the copy,
 * and they and groupingValue take no part in equality, which treats null and empty strings alike.
 * getRadiusInMiles normalizes the stored radius against two app string arrays whose entries
 * correspond by index.
 */
package com.cyrerix.SugarDrone.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.Utility;

public class SearchCriteriaModel implements Parcelable{

    /**
     * Not set by the no-argument constructor or by getCopy; only setRowId and the Parcel
     * constructor assign it.
     */
    private int rowId;
    private String keyword;
    private String location;
    private boolean isExcludeNationwide;
    private boolean isExcludeNonMobileApply;
    private String company;
    private String radius;
    private String days;
    private String employmentType;
    /**
     * Carried through the Parcel but neither copied by getCopy nor compared by equals.
     */
    private int totalCount;
    private String jobCategories;
    private String country;
    private String companyDID;
    private String groupingValue;

    /**
     * Keyword and location start as empty strings and nationwide exclusion starts on; every other
     * string field stays null until set.
     */
    public SearchCriteriaModel(){
        isExcludeNationwide = true;
        isExcludeNonMobileApply = false;
        keyword = "";
        location = "";
    }
    
    /**
     * Builds a fresh model that shares the same String references. rowId and totalCount are not
     * carried over, so the copy holds 0 for both.
     */
    public SearchCriteriaModel getCopy()
    {
    	SearchCriteriaModel newModel = new SearchCriteriaModel();
    	newModel.keyword = keyword;
    	newModel.location = location;
    	newModel.isExcludeNationwide = isExcludeNationwide;
    	newModel.isExcludeNonMobileApply = isExcludeNonMobileApply;
    	newModel.company = company;
    	newModel.radius = radius;
    	newModel.days = days;
    	newModel.employmentType = employmentType;
    	newModel.jobCategories = jobCategories;
    	newModel.country = country;
    	newModel.companyDID = companyDID;
    	newModel.groupingValue = groupingValue;
    	return newModel;
    }

    /**
     * Booleans arrive as ints, where 1 means true and anything else false. isExcludeNonMobileApply
     * is read after jobCategories, not next to the other flag, because that is where writeToParcel
     * puts it.
     */
    private SearchCriteriaModel(Parcel source) {
        this.rowId = source.readInt();
        this.keyword = source.readString();
        this.location = source.readString();
        this.isExcludeNationwide = (source.readInt() == 1);
        this.company = source.readString();
        this.radius = source.readString();
        this.days = source.readString();
        this.employmentType = source.readString();
        this.totalCount = source.readInt();
        this.jobCategories = source.readString();
        this.isExcludeNonMobileApply = (source.readInt() == 1);
        this.country = source.readString();
        this.companyDID = source.readString();
        this.groupingValue = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the format the Parcel constructor reads back. Adding, removing or
        // reordering a field on only one side shifts every later read onto the wrong field.
        dest.writeInt(this.rowId);
        dest.writeString(this.keyword);
        dest.writeString(this.location);
        dest.writeInt(this.isExcludeNationwide ? 1 : 0);
        dest.writeString(this.company);
        dest.writeString(this.radius);
        dest.writeString(this.days);
        dest.writeString(this.employmentType);
        dest.writeInt(this.totalCount);
        dest.writeString(this.jobCategories);
        dest.writeInt(this.isExcludeNonMobileApply ? 1 : 0);
        dest.writeString(this.country);
        dest.writeString(this.companyDID);
        dest.writeString(this.groupingValue);
    }

    /**
     * Android uses this static field to rebuild instances from a Parcel; it delegates to the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<SearchCriteriaModel> CREATOR
            = new Parcelable.Creator<SearchCriteriaModel>() {
        @Override
        public SearchCriteriaModel createFromParcel(Parcel source) {
            return new SearchCriteriaModel(source);
        }

        @Override
        public SearchCriteriaModel[] newArray(int size) {
            return new SearchCriteriaModel[size];
        }
    };

    public String getKeyword() {
        return keyword;
    }
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
    public String getLocation() {
        return location;
    }
    public void setLocation(String location) {
        this.location = location;
    }
    public boolean getIsExcludeNationwide() {
        return isExcludeNationwide;
    }
    public void setIsExcludeNationwide(boolean isExcludeNationwide) {
        this.isExcludeNationwide = isExcludeNationwide;
    }
    public boolean getIsExcludeNonMobileApply() {
        return isExcludeNonMobileApply;
    }
    public void setIsExcludeNonMobileApply(boolean isExcludeNonMobileApply) {
        this.isExcludeNonMobileApply = isExcludeNonMobileApply;
    }
    public String getCompany() {
        return company;
    }
    public void setCompany(String company) {
        this.company = company;
    }
    public String getRadius() {
        return radius;
    }
    public void setRadius(String radius) {
        this.radius = radius;
    }
	/**
	 * Always answers with an entry of the miles list. A miles entry is returned as is, and a km
	 * entry is swapped for the miles entry at the same index: radius equal to km[2] returns
	 * miles[2]. Any other non-empty value falls back to the fourth miles entry. A null or empty
	 * radius is returned unchanged without loading resources.
	 */
	public String getRadiusInMiles() {
		if(!Utility.isStringNullOrEmpty(radius)) {
			String[] radiusStringArrayInMiles = SocratesApp.getAppResources().getStringArray(R.array.sr_location_radius_list);
			String[] radiusStringArrayInKm = SocratesApp.getAppResources().getStringArray(R.array.sr_location_radius_km_list);
			
			boolean isRadiusFoundInMiles = false;
			// Exact, case-sensitive match; the scan stops at the first hit.
			for(String m : radiusStringArrayInMiles) {
				if(radius.equals(m)) {				
					isRadiusFoundInMiles = true;
					break;
				}
			}
			
			if(isRadiusFoundInMiles)
			{
				return radius;
			} else {
				// km entries map to the miles entry at the same index
				for(int i = 0; i < radiusStringArrayInKm.length; i++) {
					String km = radiusStringArrayInKm[i];
					if(km.equals(radius)) {
						return radiusStringArrayInMiles[i];
					}
				}
			}
			
			// Reached only when the radius matches no entry in either list.
			return radiusStringArrayInMiles[3];
		}
		return radius;
	}
    public String getDays() {
        return days;
    }
    public void setDays(String days) {
        this.days = days;
    }

    public String getEmploymentType() {
        return employmentType;
    }
    public void setEmploymentType(String employmentType) {
        this.employmentType = employmentType;
    }

    public int getRowId() {
        return rowId;
    }
    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public int getTotalCount() {
        return totalCount;
    }
    public void setTotalCount(int totalCount) {
        this.totalCount= totalCount;
    }

    public String getJobCategories() {
        return jobCategories;
    }
    public void setJobCategories(String jobCategories) {
        this.jobCategories= jobCategories;
    }

    public String getCountry() {
        return country;
    }
    public void setCountry(String country) {
        this.country= country;
    }

    public String getCompanyDID() {
        return companyDID;
    }
    public void setCompanyDID(String companyDID) {
        this.companyDID= companyDID;
    }

    public String getGroupingValue() {
        return groupingValue;
    }

    public void setGroupingValue(String groupingValue) {
        this.groupingValue = groupingValue;
    }

    @Override
    public boolean equals(Object obj)
    {
    	// Starts true and ANDs in one check per compared field. Any argument that is not a
    	// SearchCriteriaModel, including null, gives false.
    	boolean isEqual = true;
    	if(obj instanceof SearchCriteriaModel)
    	{
    		SearchCriteriaModel sc = (SearchCriteriaModel) obj;
    		// A string field matches when both sides are null-or-empty, or both are non-empty and
    		// equal. So a null keyword matches "", while "a" and null do not.
    		isEqual &= ((Utility.isStringNullOrEmpty(getKeyword()) && Utility.isStringNullOrEmpty(sc.getKeyword())) || (!Utility.isStringNullOrEmpty(getKeyword()) && !Utility.isStringNullOrEmpty(sc.getKeyword()) && getKeyword().equals(sc.getKeyword())));
    		isEqual &= ((Utility.isStringNullOrEmpty(getLocation()) && Utility.isStringNullOrEmpty(sc.getLocation())) || (!Utility.isStringNullOrEmpty(getLocation()) && !Utility.isStringNullOrEmpty(sc.getLocation()) && getLocation().equals(sc.getLocation())));
    		// Flags are compared directly, since they cannot be null.
    		isEqual &= (getIsExcludeNationwide() == sc.getIsExcludeNationwide());
    		isEqual &= (getIsExcludeNonMobileApply() == sc.getIsExcludeNonMobileApply());
    		isEqual &= ((Utility.isStringNullOrEmpty(getCompany()) && Utility.isStringNullOrEmpty(sc.getCompany())) || (!Utility.isStringNullOrEmpty(getCompany()) && !Utility.isStringNullOrEmpty(sc.getCompany()) && getCompany().equals(sc.getCompany())));
    		isEqual &= ((Utility.isStringNullOrEmpty(getCompanyDID()) && Utility.isStringNullOrEmpty(sc.getCompanyDID())) || (!Utility.isStringNullOrEmpty(getCompanyDID()) && !Utility.isStringNullOrEmpty(sc.getCompanyDID()) && getCompanyDID().equals(sc.getCompanyDID())));
    		isEqual &= ((Utility.isStringNullOrEmpty(getRadius()) && Utility.isStringNullOrEmpty(sc.getRadius())) || (!Utility.isStringNullOrEmpty(getRadius()) && !Utility.isStringNullOrEmpty(sc.getRadius()) && getRadius().equals(sc.getRadius())));
    		isEqual &= ((Utility.isStringNullOrEmpty(getDays()) && Utility.isStringNullOrEmpty(sc.getDays())) || (!Utility.isStringNullOrEmpty(getDays()) && !Utility.isStringNullOrEmpty(sc.getDays()) && getDays().equals(sc.getDays())));
    		isEqual &= ((Utility.isStringNullOrEmpty(getEmploymentType()) && Utility.isStringNullOrEmpty(sc.getEmploymentType())) || (!Utility.isStringNullOrEmpty(getEmploymentType()) && !Utility.isStringNullOrEmpty(sc.getEmploymentType()) && getEmploymentType().equals(sc.getEmploymentType())));
    		isEqual &= ((Utility.isStringNullOrEmpty(getJobCategories()) && Utility.isStringNullOrEmpty(sc.getJobCategories())) || (!Utility.isStringNullOrEmpty(getJobCategories()) && !Utility.isStringNullOrEmpty(sc.getJobCategories()) && getJobCategories().equals(sc.getJobCategories())));
    		// groupingValue, rowId and totalCount are never compared, so models differing only in
    		// those are equal.
    		isEqual &= ((Utility.isStringNullOrEmpty(getCountry()) && Utility.isStringNullOrEmpty(sc.getCountry())) || (!Utility.isStringNullOrEmpty(getCountry()) && !Utility.isStringNullOrEmpty(sc.getCountry()) && getCountry().equals(sc.getCountry())));  		
    	} else {
    		isEqual = false;
    	}
    	
    	return isEqual;
    }

    /**
     * Built from fields that equals compares, with null and "" alike, so equal criteria hash alike.
     */
    @Override
    public int hashCode()
    {
    	// Computes 31 * keywordHash + locationHash. Models that differ only in radius or other
    	// fields share a hash, which is allowed because equals may still tell them apart.
    	return 31 * (Utility.isStringNullOrEmpty(getKeyword()) ? "" : getKeyword()).hashCode()
    			+ (Utility.isStringNullOrEmpty(getLocation()) ? "" : getLocation()).hashCode();
    }

}
