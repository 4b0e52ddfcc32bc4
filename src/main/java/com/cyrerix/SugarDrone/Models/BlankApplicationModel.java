/*
 * Holds a job's blank application (its identifiers, a question count and the list of QuestionModel
 * items) and carries it between Android components as a Parcelable. Questions can be grouped by
 * ApplicationQuestionType through a lazily built per-type cache, and a whole type can be dropped
 * at once, which also lowers the stored count. writeToParcel does not write the cache, so a
 * restored copy rebuilds it on its first lookup.
 */
package com.cyrerix.SugarDrone.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlankApplicationModel implements Parcelable {
	
	private String jobDID;

	private String applicationSubmitURL;
	
	private String jobTitle;
	
	private int questionTotal;
	
	private List<QuestionModel> questions;
	
	/**
	 * Per-type cache keyed by question type; it is null until getQuestionsByType first runs, and
	 * each entry is filled once from questions and then reused.
	 */
	private Map<ApplicationQuestionType, List<QuestionModel>> quesitonsByType;
	
	public BlankApplicationModel()  {
		
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them; a mismatch would shift every
	 * later value.
	 */
	private BlankApplicationModel(Parcel in) {
		this();
		
		jobDID = in.readString();
		applicationSubmitURL = in.readString();
		jobTitle = in.readString();
		questionTotal = in.readInt();
		
		questions = new ArrayList<QuestionModel>();
		in.readTypedList(questions, QuestionModel.CREATOR);
	}
	
	public static final Parcelable.Creator<BlankApplicationModel> CREATOR = new Parcelable.Creator<BlankApplicationModel>() {
		public BlankApplicationModel createFromParcel(Parcel in) {
			return new BlankApplicationModel(in);
		}

		public BlankApplicationModel[] newArray(int size) {
			return new BlankApplicationModel[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The questions are written as a typed list and restored by the parcel constructor through
	 * QuestionModel.CREATOR.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(jobDID);
		dest.writeString(applicationSubmitURL);
		dest.writeString(jobTitle);
		dest.writeInt(questionTotal);
		
		dest.writeTypedList(questions);
	}
	
	public List<QuestionModel> getQuestions() {
		return questions;
	}

	public void setQuestions(List<QuestionModel> questions) {
		this.questions = questions;
	}

	public String getApplicationSubmitURL() {
		return applicationSubmitURL;
	}

	public void setApplicationSubmitURL(String applicationSubmitURL) {
		this.applicationSubmitURL = applicationSubmitURL;
	}

	public String getJobDID() {
		return jobDID;
	}

	public void setJobDID(String jobDID) {
		this.jobDID = jobDID;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public int getQuestionTotal() {
		return questionTotal;
	}

	public void setQuestionTotal(int questionTotal) {
		this.questionTotal = questionTotal;
	}
	
	/**
	 * Builds or reuses the type's list, drops it from the cache, removes each of its questions
	 * from the main list and subtracts their number from questionTotal rather than recounting. For
	 * example, a total of 10 with 3 Screener questions becomes 7.
	 */
	public void removeQuestionsByType(ApplicationQuestionType type) {
		List<QuestionModel> removals = getQuestionsByType(type);

		quesitonsByType.remove(type);
		
		for (QuestionModel remove : removals)
			questions.remove(remove);
		
		questionTotal -= removals.size();
	}
	
	/**
	 * questions must be non-null the first time a type is requested. Questions are matched by enum
	 * identity, and the caller gets the cached list itself, so questions added later do not appear
	 * for a type that was already looked up.
	 */
	public List<QuestionModel> getQuestionsByType(ApplicationQuestionType type) {
		if (quesitonsByType == null)
			quesitonsByType = new HashMap<ApplicationQuestionType, List<QuestionModel>>();
		
		if (!quesitonsByType.containsKey(type)) {
			List<QuestionModel> tmpList = new ArrayList<QuestionModel>();
			
			for (QuestionModel qmodel : questions)
				if (qmodel.getQuestionType() == type) tmpList.add(qmodel);
			
			quesitonsByType.put(type, tmpList);
		}
		
		return quesitonsByType.get(type);
	}
}
