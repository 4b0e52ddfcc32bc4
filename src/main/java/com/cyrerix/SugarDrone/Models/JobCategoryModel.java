package com.cyrerix.SugarDrone.Models;

/**
 * A job category: its code and its display value.
 */
public class JobCategoryModel {

	private String code, value;
	private int rowID;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setRowID(int rowID) {
		this.rowID = rowID;
	}
}
