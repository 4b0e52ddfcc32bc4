/*
 * Holds one cover letter as plain fields with getters and setters; nothing is checked or
 * converted, and each field stays null until its setter runs.
 */
package com.cyrerix.SugarDrone.Models;

import java.util.Date;

/**
 * A stored cover letter of the user.
 */
public class ListedCoverLetterModel {

	private String did, name, text;
	/**
	 * Stored by reference: getCreated returns the very Date passed to setCreated, so changing that
	 * object changes this model.
	 */
	private Date created;

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}
}
