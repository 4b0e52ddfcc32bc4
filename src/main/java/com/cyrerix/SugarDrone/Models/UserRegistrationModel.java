/*
 * Extends UserModel with a registration outcome: a success flag that starts false and an Error
 * kind that starts null, so an unset result reads as unsuccessful with no cause.
 */
package com.cyrerix.SugarDrone.Models;

public class UserRegistrationModel extends UserModel{

    private boolean isSuccess = false;
    private Error error = null;

	public enum Error
	{
		BadPassword,
		MissingInfo,
		AlreadyExists,
		InvalidPostalCode,
		UnknownFailure
	}
	
	public Error getError() {
		return error;
	}
	public void setError(Error error) {
		this.error = error;
	}
	public boolean getIsSuccess() {
		return isSuccess;
	}
	public void setIsSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}
	
}
