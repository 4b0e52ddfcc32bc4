/*
 * Shows a survey question about one job and saves the user's answer back onto that job.
 * newInstance stores the job in the fragment arguments under "appliedJob". onCreateView reads the
 * job back, puts its title into the question text and preselects the spinner with the job's stored
 * answer. On submit, the chosen index is written to the job and saved through
 * SavedJobLoader.updateLocal, and the fragment is popped off the back stack named
 * "ApplySurveyFragment". RecommendedJobs is then opened with a flag that says whether the answer
 * counted as positive.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrerix.SugarDrone.Activities.RecommendedJobs;
import com.cyrerix.SugarDrone.Loaders.SavedJobLoader;
import com.cyrerix.SugarDrone.Models.ListedSavedJobModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;

public class ApplySurveyFragment extends CBFragment{
	/**
	 * Set only in onCreateView from the arguments; the click handler and both intent builders read
	 * and change it, so they depend on onCreateView having run first.
	 */
	private ListedSavedJobModel appliedJob;
	
	// Keys for argument values :
	// appliedJob
	public static ApplySurveyFragment newInstance(ListedSavedJobModel job){
		ApplySurveyFragment fragment = new ApplySurveyFragment();
		
		// The job goes into the arguments rather than a field, so it survives when the system
		// recreates the fragment; the key must match the one read in onCreateView.
		Bundle args = new Bundle();
        args.putParcelable("appliedJob", job);
        fragment.setArguments(args);
        
        return fragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.apply_survey, container, false);
		
		// Pull job from args.
		appliedJob = getArguments().getParcelable("appliedJob");
		
		// Put variables into strings.
		final String surveyText = String.format(getString(R.string.apply_survey_question), appliedJob.getTitle());		
		final String submitText = getString(R.string.apply_survey_submit);
		
		// View finding and string setters.
		final TextView surveyTextView = (TextView) view.findViewById(R.id.as_survey_text);		
		final Button surveyButtonSubmit = (Button) view.findViewById(R.id.as_button_submit);		
		surveyTextView.setText(surveyText);		
		surveyButtonSubmit.setText(submitText);
		
		// The job's stored answer becomes the spinner's starting position, so reopening the survey
		// shows the last saved choice; it must be a valid index into apply_survey_answers.
		int surveyAnswerIndex = appliedJob.getSurveyAnswer();
		
		final Spinner surveySpinner = (Spinner) view.findViewById(R.id.as_survey_spinner);
		ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getSherlockActivity(), R.array.apply_survey_answers,
		        android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
		surveySpinner.setAdapter(spinnerAdapter);
		
		// Selection is set after setAdapter because the spinner needs its items before a position
		// can be chosen.
		surveySpinner.setSelection(surveyAnswerIndex);
		
		surveyButtonSubmit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Spinner mySpinner = (Spinner) getView().findViewById(R.id.as_survey_spinner);
				// The position is an index into the apply_survey_answers array, and it is later
				// judged by isPositiveResponse.
				int selectedAnswerIndex = mySpinner.getSelectedItemPosition();
				
				// Set attribute and update local loader.
				appliedJob.setSurveyAnswer(selectedAnswerIndex);
				// The answer is stored on appliedJob before navigating, so the job sent to
				// RecommendedJobs already carries the new answer.
				SavedJobLoader.updateLocal(getSherlockActivity(), appliedJob);
				
				// Remove this fragment from the back stack
				getSherlockActivity().getSupportFragmentManager().popBackStack("ApplySurveyFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				
				// Handle results.
				if (isPositiveResponse(selectedAnswerIndex)) {
					promptForReview();
					SocratesApp.logFlurry("Apply Survey - Selected Positive Response");
				}
				else {
					showSimiliarJobs();
					SocratesApp.logFlurry("Apply Survey - Selected Negative Response");
				}		
			}
		});
		return view;
	}
	
	/**
	 * Only positions 2 and 4 count as positive; for example, 0, 1 or 3 take the similar-jobs path.
	 */
	private boolean isPositiveResponse(int answerIndex) {
		return answerIndex == 2 || answerIndex == 4;
	}
	
	/**
	 * Both this method and showSimiliarJobs open RecommendedJobs with the job under
	 * "similarToListedJobModel" and "fromSurvey" set to true; they differ only in the
	 * "positiveSurvey" flag.
	 */
	private void promptForReview() {
		Intent intent = new Intent(getSherlockActivity(), RecommendedJobs.class);
		intent.putExtra("similarToListedJobModel", appliedJob);
		intent.putExtra("fromSurvey", true);
		intent.putExtra("positiveSurvey", true);
		startActivity(intent);
	}
	
	private void showSimiliarJobs() {
		Intent intent = new Intent(getSherlockActivity(), RecommendedJobs.class);
		intent.putExtra("similarToListedJobModel", appliedJob);
		intent.putExtra("fromSurvey", true);
		intent.putExtra("positiveSurvey", false);
		startActivity(intent);
	}
}
