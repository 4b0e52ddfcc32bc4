/*
 * Records a notification type string and when it was last scheduled, and measures the time elapsed
 * since then in whole days, hours or minutes. It parcels as two strings: the type, with null
 * written as "", and the date via DateConvert. writeToParcel reads the date through
 * getLastScheduledDate, which turns a null date into a stored epoch.
 */
package com.cyrerix.SugarDrone.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrerix.SugarDrone.Utils.DateConvert;

import java.util.Date;

public class PushNotificationTrackingModel implements Parcelable {

	public final static int AFTER_APPLY = 0;

	private String type;
	private Date lastScheduledDate;

	public PushNotificationTrackingModel() {
	}

	private PushNotificationTrackingModel(Parcel in) {
		type = in.readString();
		lastScheduledDate = DateConvert.FromSqlString(in.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type == null ? "" : type);
		dest.writeString(DateConvert.ToSqlString(getLastScheduledDate()));
	}

	public static final Creator<PushNotificationTrackingModel> CREATOR = new Creator<PushNotificationTrackingModel>() {

		@Override
		public PushNotificationTrackingModel createFromParcel(Parcel source) {
			return new PushNotificationTrackingModel(source);
		}

		@Override
		public PushNotificationTrackingModel[] newArray(int size) {
			return new PushNotificationTrackingModel[size];
		}
	};

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Date getLastScheduledDate() {
		if (this.lastScheduledDate == null) {
			this.lastScheduledDate = new Date(0);
		}
		return lastScheduledDate;
	}

	public void setLastScheduledDate(Date lastScheduledDate) {
		this.lastScheduledDate = lastScheduledDate;
	}

	/**
	 * Returns Integer.MAX_VALUE while no date is stored; otherwise elapsed milliseconds are
	 * truncated, so 47 hours gives 1 day and a date in the future gives zero or a negative count.
	 */
	public int getDaysSinceLastScheduledDate() {
		int daysDiff = Integer.MAX_VALUE;

		if (this.lastScheduledDate != null) {
			Date now = new Date();
			daysDiff = (int) ((now.getTime() - this.lastScheduledDate.getTime()) / 1000 / 60 / 60 / 24);
		}

		return daysDiff;
	}

	/**
	 * Uses the same scheme in hours: 150 minutes elapsed gives 2. Once the getter has stored the
	 * epoch, this returns hours since the epoch rather than MAX_VALUE.
	 */
	public int getHoursSinceLastScheduledDate() {
		int hoursDiff = Integer.MAX_VALUE;

		if (this.lastScheduledDate != null) {
			Date now = new Date();
			long diff = (now.getTime() - this.lastScheduledDate.getTime());
			diff = diff / 1000;
			diff = diff / 60;
			diff = diff / 60;
			hoursDiff = (int) diff;
		}

		return hoursDiff;
	}

	/**
	 * Minutes follow the same truncation: 119 seconds elapsed gives 1 minute.
	 */
	public int getMinutesSinceLastScheduledDate() {
		int minutesDiff = Integer.MAX_VALUE;

		if (this.lastScheduledDate != null) {
			Date now = new Date();
			long diff = (now.getTime() - this.lastScheduledDate.getTime());
			diff = diff / 1000;
			diff = diff / 60;
			minutesDiff = (int) diff;
		}

		return minutesDiff;
	}
}
