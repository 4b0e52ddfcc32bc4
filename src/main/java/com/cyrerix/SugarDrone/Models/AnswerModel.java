package com.cyrerix.SugarDrone.Models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One possible answer of an application question. displayAnswerText is the text put into the
 * field when the answer is picked (a cover letter's body). Parcel field order must match between
 * the constructor and writeToParcel.
 */
public class AnswerModel implements Parcelable {

	private String questionID, answerID, answerText, displayAnswerText;

	public AnswerModel() {
	}

	private AnswerModel(Parcel in) {
		questionID = in.readString();
		answerID = in.readString();
		answerText = in.readString();
		displayAnswerText = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(questionID);
		dest.writeString(answerID);
		dest.writeString(answerText);
		dest.writeString(displayAnswerText);
	}

	public static final Parcelable.Creator<AnswerModel> CREATOR = new Parcelable.Creator<AnswerModel>() {

		@Override
		public AnswerModel createFromParcel(Parcel source) {
			return new AnswerModel(source);
		}

		@Override
		public AnswerModel[] newArray(int size) {
			return new AnswerModel[size];
		}
	};

	public void setQuestionID(String questionID) {
		this.questionID = questionID;
	}

	public String getAnswerID() {
		return answerID;
	}

	public void setAnswerID(String answerID) {
		this.answerID = answerID;
	}

	public String getAnswerText() {
		return answerText;
	}

	public void setAnswerText(String answerText) {
		this.answerText = answerText;
	}

	public String getDisplayAnswerText() {
		return displayAnswerText;
	}

	public void setDisplayAnswerText(String displayAnswerText) {
		this.displayAnswerText = displayAnswerText;
	}
}
