/*
 * Pairs a question ID with the answer text; RequestApplicationModel.toXML writes each pair as one
 * Response element.
 */
package com.cyrerix.SugarDrone.Models;

public class ResponseModel {

	private String questionID;
	private String responseText;

	public String getQuestionID() {
		return questionID;
	}

	public void setQuestionID(String questionID) {
		this.questionID = questionID;
	}

	public String getResponseText() {
		return responseText;
	}

	public void setResponseText(String responseText) {
		this.responseText = responseText;
	}
}
