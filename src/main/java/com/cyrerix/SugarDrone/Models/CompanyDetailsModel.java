/*
 * Holds a company's profile text and carries it between Android components as a Parcelable: a
 * name, several label and body pairs, a contact body and a video reference. Values arrive only
 * through setters or from a parcel. Every field is a String that stays null until set. Parcelling
 * writes each field as one string in a fixed sequence, and the private parcel constructor reads
 * them back in that same sequence.
 */
package com.cyrerix.SugarDrone.Models;

import android.os.Parcel;
import android.os.Parcelable;

public class CompanyDetailsModel implements Parcelable {

	private String companyDid;

	private String companyName;

	private String historyBody;

	private String productsLabel;

	private String productsBody;

	private String visionLabel;

	private String visionBody;

	private String cultureLabel;

	private String cultureBody;

	private String peopleLabel;

	private String peopleBody;

	private String contactBody;

	private String brightCoveVideo;

	public CompanyDetailsModel()  {

	}

	/**
	 * Reads thirteen strings in the order writeToParcel writes them. Adding, removing or
	 * reordering a field needs the same change in both methods, or each later field would take its
	 * neighbour's value.
	 */
	private CompanyDetailsModel(Parcel in) {
		this();
		
		companyDid = in.readString();
		companyName = in.readString();
		historyBody = in.readString();
		productsLabel = in.readString();
		productsBody = in.readString();
		visionLabel = in.readString();
		visionBody = in.readString();
		cultureLabel = in.readString();
		cultureBody = in.readString();
		peopleLabel = in.readString();
		peopleBody = in.readString();
		contactBody = in.readString();
		brightCoveVideo = in.readString();
	}

	/**
	 * Lets Android rebuild instances from a parcel; createFromParcel defers to the private
	 * constructor, and newArray only allocates an empty array of the given size.
	 */
	public static final Parcelable.Creator<CompanyDetailsModel> CREATOR = new Parcelable.Creator<CompanyDetailsModel>() {
		public CompanyDetailsModel createFromParcel(Parcel in) {
			return new CompanyDetailsModel(in);
		}

		public CompanyDetailsModel[] newArray(int size) {
			return new CompanyDetailsModel[size];
		}
	};

	/**
	 * Returns zero because none of the fields are file descriptors or other special objects.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The flags argument is not used; Parcel writes null strings as nulls, and they read back as
	 * null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(companyDid);
		dest.writeString(companyName);
		dest.writeString(historyBody);
		dest.writeString(productsLabel);
		dest.writeString(productsBody);
		dest.writeString(visionLabel);
		dest.writeString(visionBody);
		dest.writeString(cultureLabel);
		dest.writeString(cultureBody);
		dest.writeString(peopleLabel);
		dest.writeString(peopleBody);
		dest.writeString(contactBody);
		dest.writeString(brightCoveVideo);
	}

	public String getCompanyDid() {
		return companyDid;
	}

	public void setCompanyDid(String companyDid) {
		this.companyDid = companyDid;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getProductsLabel() {
		return productsLabel;
	}

	public void setProductsLabel(String productsLabel) {
		this.productsLabel = productsLabel;
	}

	public String getProductsBody() {
		return productsBody;
	}

	public void setProductsBody(String productsBody) {
		this.productsBody = productsBody;
	}

	public String getVisionLabel() {
		return visionLabel;
	}

	public void setVisionLabel(String visionLabel) {
		this.visionLabel = visionLabel;
	}

	public String getVisionBody() {
		return visionBody;
	}

	public void setVisionBody(String visionBody) {
		this.visionBody = visionBody;
	}

	public String getContactBody() {
		return contactBody;
	}

	public void setContactBody(String contactBody) {
		this.contactBody = contactBody;
	}

	public String getBrightCoveVideo() {
		return brightCoveVideo;
	}

	public void setBrightCoveVideo(String brightCoveVideo) {
		this.brightCoveVideo = brightCoveVideo;
	}

	/**
	 * Unlike the products, vision, culture and people sections, the history body has no matching
	 * label field.
	 */
	public String getHistoryBody() {
		return historyBody;
	}

	public void setHistoryBody(String historyBody) {
		this.historyBody = historyBody;
	}

	public String getCultureLabel() {
		return cultureLabel;
	}

	public void setCultureLabel(String cultureLabel) {
		this.cultureLabel = cultureLabel;
	}

	public String getCultureBody() {
		return cultureBody;
	}

	public void setCultureBody(String cultureBody) {
		this.cultureBody = cultureBody;
	}

	public String getPeopleLabel() {
		return peopleLabel;
	}

	public void setPeopleLabel(String peopleLabel) {
		this.peopleLabel = peopleLabel;
	}

	public String getPeopleBody() {
		return peopleBody;
	}

	public void setPeopleBody(String peopleBody) {
		this.peopleBody = peopleBody;
	}
}
