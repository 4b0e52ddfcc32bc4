/*
 * Holds one user's email, externalId, first name and last name as plain fields with getters and
 * setters; nothing is checked, and each field stays null until set.
 */
package com.cyrerix.SugarDrone.Models;

/**
 * The signed-in user as stored in the user table.
 */
public class UserModel {

	private String email, externalId, firstName, lastName;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
}
