/*
 * Carries the outcome of a user check (a status, an external id and whether the password is
 * temporary) and passes it between Android components as a Parcelable. The status travels as its
 * enum constant name and is rebuilt with valueOf, so the constant names must match on both sides.
 */
package com.cyrerix.SugarDrone.Models;

import android.os.Parcel;
import android.os.Parcelable;

public class UserCheckModel implements Parcelable {
	public UserCheckModel()
	{
		
	}

    private UserCheckModel(Parcel source) {
        this.externalId = source.readString();
        // valueOf needs the exact name that toString wrote; an unknown name throws
        // IllegalArgumentException.
        this.status = Statuses.valueOf(source.readString());
        this.isTemporaryPassword = (source.readInt() == 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.externalId);
        // status must be set before writing, or toString throws NullPointerException.
        dest.writeString(this.status.toString());
        dest.writeInt(this.isTemporaryPassword ? 1 : 0);
    }

    public static final Parcelable.Creator<UserCheckModel> CREATOR
            = new Parcelable.Creator<UserCheckModel>() {
        @Override
        public UserCheckModel createFromParcel(Parcel source) {
            return new UserCheckModel(source);
        }

        @Override
        public UserCheckModel[] newArray(int size) {
            return new UserCheckModel[size];
        }
    };

    public enum Statuses
	{
		Success,
		UnregisteredEmail,
		IncorrectPassword
	}
	
	private String externalId;
	private Statuses status;
	private boolean isTemporaryPassword;
	
	public String getExternalId() {
		return externalId;
	}
	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}
	public Statuses getStatus() {
		return status;
	}
	public void setStatus(Statuses status) {
		this.status = status;
	}
	public boolean getIsTemporaryPassword() {
		return isTemporaryPassword;
	}
	public void setIsTemporaryPassword(boolean isTemporaryPassword) {
		this.isTemporaryPassword = isTemporaryPassword;
	}
	

}
