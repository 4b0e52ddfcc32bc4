/*
 * Holds one application question: ID, text, required flag, question type, expected answer format
 * and its list of AnswerModel choices. Parcelling writes the two enums in string form and the
 * answers as a typed list. Reading rebuilds them, falling back to JobSpecific for an unknown type
 * and choosing Text64 or AnswerID for an unknown format. equals compares question IDs only, and
 * isEEOQuestion flags questions whose whole text is one of four fixed words.
 */
package com.cyrerix.SugarDrone.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrerix.SugarDrone.Utils.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class QuestionModel implements Parcelable {

	private String questionID, questionText;
	private boolean isRequired;
	private ApplicationQuestionType questionType;
	private ApplicationExpectedResponseFormat expectResponseFormat;
	private List<AnswerModel> answers;

	public QuestionModel() {
	}

	/**
	 * Reads in writeToParcel's order; the two enum strings sit between the required flag and the
	 * answer list.
	 */
	private QuestionModel(Parcel in) {
		questionID = in.readString();
		questionText = in.readString();
		isRequired = in.readInt() == 1 ? true : false;

		try {
			questionType = ApplicationQuestionType.valueOf(in.readString());
		} catch (IllegalArgumentException e) {
			// An unrecognised type name becomes JobSpecific rather than aborting the whole
			// unparcel.
			questionType = ApplicationQuestionType.JobSpecific;
		}

		// Read once, so a name that fails to parse is the string checked below.
		String text = in.readString();
		try {
			expectResponseFormat = ApplicationExpectedResponseFormat.valueOf(text);
		} catch (IllegalArgumentException e) {
			// For a name that is not a constant, any text containing "text" in any letter case
			// maps to Text64, and everything else, empty included, maps to AnswerID; for example,
			// "FreeTextLong" gives Text64.
			if (Utility.isStringNullOrEmpty(text) == false
					&& text.toLowerCase().contains("text")) {
				expectResponseFormat = ApplicationExpectedResponseFormat.Text64;
			} else {
				expectResponseFormat = ApplicationExpectedResponseFormat.AnswerID;
			}
		}

		// readTypedList fills the list it is given using AnswerModel.CREATOR, so a new list is
		// made for it first.
		answers = new ArrayList<AnswerModel>();
		in.readTypedList(answers, AnswerModel.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(questionID);
		dest.writeString(questionText);
		dest.writeInt(isRequired ? 1 : 0);
		// The reader parses these strings with valueOf, so each one written must be a constant
		// name.
		dest.writeString(questionType.toString());
		dest.writeString(expectResponseFormat.toString());
		dest.writeTypedList(answers);
	}

	public static final Parcelable.Creator<QuestionModel> CREATOR = new Parcelable.Creator<QuestionModel>() {

		@Override
		public QuestionModel createFromParcel(Parcel source) {
			return new QuestionModel(source);
		}

		@Override
		public QuestionModel[] newArray(int size) {
			return new QuestionModel[size];
		}
	};

	public ApplicationQuestionType getQuestionType() {
		return questionType;
	}

	public void setQuestionType(ApplicationQuestionType questionType) {
		this.questionType = questionType;
	}

	public String getQuestionID() {
		return questionID;
	}

	public void setQuestionID(String questionID) {
		this.questionID = questionID;
	}

	public boolean getIsRequired() {
		return isRequired;
	}

	public void setIsRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}

	public ApplicationExpectedResponseFormat getExpectResponseFormat() {
		return expectResponseFormat;
	}

	public void setExpectResponseFormat(
			ApplicationExpectedResponseFormat expectResponseFormat) {
		this.expectResponseFormat = expectResponseFormat;
	}

	public String getQuestionText() {
		return questionText;
	}

	public void setQuestionText(String questionText) {
		this.questionText = questionText;
	}

	public List<AnswerModel> getAnswers() {
		return answers;
	}

	public void setAnswers(List<AnswerModel> answers) {
		this.answers = answers;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		
		if (o instanceof QuestionModel)
			isEqual = this.getQuestionID().equals(((QuestionModel)o).getQuestionID());
		
		return isEqual;
	}
	
	/**
	 * Compares the whole text after upper-casing it with Locale.US, so "Gender" matches but
	 * "Gender:" or "Your race" does not; null text gives false.
	 */
	public boolean isEEOQuestion() {
		boolean result = false;
		
		if(getQuestionText() != null) {
			String questionText = getQuestionText().toUpperCase(Locale.US);
			
			if(questionText.equals("RACE") || questionText.equals("VETERAN") ||
					questionText.equals("GENDER") || questionText.equals("DISABLED"))
			{
				result = true;
			}
		}
		
		return result;
	}
}
