/*
 * Enumerates the answer formats an application question can expect, each paired with the label
 * text used to look it up.
 */
package com.cyrerix.SugarDrone.Models;

public enum ApplicationExpectedResponseFormat {
	Text2("Text 2"),
	Text12("Text 12"),
	Text32("Text 32"),
	Text50("Text 50"),
	Text64("Text 64"),
	Text128("Text 128"),
	Text200("Text 200"),
	Text1000("Text 1000"),
	Text5000("Text 5000"),
	AnswerID("AnswerID"),
	Date("Date"),
	Numerical("Numerical"),
	CoverLetterSpinnerCombo("CoverLetterSpinnerCombo");
	
	
	private final String stringValue;
	
	private ApplicationExpectedResponseFormat(String strValue) {
		this.stringValue = strValue;
	}
	
	public String getStringValue() {
		return stringValue;
	}
	
	/**
	 * Matches the label exactly and case-sensitively, and returns null when nothing matches: "Text
	 * 50" gives Text50, while "Text50" or "text 50" gives null.
	 */
	public static ApplicationExpectedResponseFormat getEnumFromStringValue(String strValue) {
		ApplicationExpectedResponseFormat result = null;
		for (ApplicationExpectedResponseFormat eF : ApplicationExpectedResponseFormat.values())
			if (eF.getStringValue().equals(strValue)) result = eF;
		return result;
	}
}
