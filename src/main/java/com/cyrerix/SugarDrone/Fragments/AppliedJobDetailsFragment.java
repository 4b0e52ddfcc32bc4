/*
 * Shows one applied job's details (title, company, location, applied date, and résumé and cover
 * letter titles) and turns taps on each title/subtitle row pair into a view of the job, its
 * competition, the résumé, the cover letter or the apply survey. The job arrives as a Parcelable
 * argument and is saved in onSaveInstanceState. It is reloaded by its did from SavedJobLoader on
 * restore and again on every resume. onCreateView must set appliedJob before onActivityCreated
 * fills the views and wires the listeners, and onResume repeats the reload and the fill. Each tap
 * handler swaps the right pane fragment when getIsDualPane() is true, and otherwise starts a
 * separate activity that gets the same data as extras.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyrerix.SugarDrone.Activities.ApplySurvey;
import com.cyrerix.SugarDrone.Activities.CoverLetterView;
import com.cyrerix.SugarDrone.Activities.JobCompetition;
import com.cyrerix.SugarDrone.Activities.JobDetails;
import com.cyrerix.SugarDrone.Activities.ResumeView;
import com.cyrerix.SugarDrone.Loaders.SavedJobLoader;
import com.cyrerix.SugarDrone.Models.ListedResumeModel;
import com.cyrerix.SugarDrone.Models.ListedSavedJobModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.text.DateFormat;

public class AppliedJobDetailsFragment extends CBFragment {

	/**
	 * The job on screen; refreshAppliedJobFromDB swaps it for the stored copy, so after a reload
	 * it holds whatever SavedJobLoader.select returned for the did.
	 */
	private ListedSavedJobModel appliedJob;
	/**
	 * Taken from the arguments; only used here to log the notification event once per view
	 * creation.
	 */
	private boolean isFromNotification = false;
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	appliedJob = null;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// The reload must come before populateTextViews, which reads appliedJob, so the fields
    	// show the stored job rather than the copy passed in the arguments or saved state.
    	refreshAppliedJobFromDB();
    	populateTextViews();
    }
	
	/**
	 * Packs the job and the flag under the "appliedJob" and "isFromNotification" keys, the same
	 * keys onCreateView reads back.
	 */
	public static AppliedJobDetailsFragment newInstance(ListedSavedJobModel job, boolean isFromNotification) {
		Bundle args = new Bundle();
		args.putParcelable("appliedJob", job);
		args.putBoolean("isFromNotification", isFromNotification);
		
		AppliedJobDetailsFragment fragment = new AppliedJobDetailsFragment();
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View appliedJobDetailsFragmentView = inflater.inflate(R.layout.applied_job_details, container, false);
		
		Bundle args = getArguments();

		// Saved state takes priority over the arguments, and a restored job is reloaded from the
		// database by its did at once. On a fresh create the argument copy is used as it is, and
		// onResume reloads it later.
		if (savedInstanceState != null) {
			appliedJob = savedInstanceState.getParcelable("appliedJob");
			refreshAppliedJobFromDB();
		}
		else {
			// args is dereferenced without a null check, so a fragment created without saved state
			// must have been built through newInstance.
			appliedJob = args.getParcelable("appliedJob");
		}
		
		// Arguments survive re-creation, so when the flag is true the log event fires again each
		// time the view is rebuilt, including after a restore.
		if ((args != null) && (args.containsKey("isFromNotification"))) {
			isFromNotification = args.getBoolean("isFromNotification");
			if (isFromNotification) {
		        SocratesApp.logFlurry("User Touched Single After Apply Notification");								
			}
		}
		
		return appliedJobDetailsFragmentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs after onCreateView, so both getView() and appliedJob are already set for
		// populateTextViews and the listeners.
		populateTextViews();
		setOnClickListeners();
	}

	/**
	 * An empty title leaves the layout's default text in place. A missing company, location or
	 * applied date hides that view with GONE. Nothing here makes a view VISIBLE again, so a field
	 * hidden on one call stays hidden on later calls from onResume even if the reloaded job now
	 * has a value.
	 */
	private void populateTextViews() {
		
		View view = getView();
		
		if (!Utility.isStringNullOrEmpty(appliedJob.getTitle())) {
			TextView jobTitle = (TextView)view.findViewById(R.id.ajd_job_title);
			jobTitle.setText(appliedJob.getTitle());	
		}
		
		if (!Utility.isStringNullOrEmpty(appliedJob.getCompany())) {
			TextView company = (TextView)view.findViewById(R.id.ajd_company);
			company.setText(appliedJob.getCompany());
		}
		else {
			view.findViewById(R.id.ajd_company).setVisibility(View.GONE);
		}
	
		if (!Utility.isStringNullOrEmpty(appliedJob.getLocation())) {
			TextView location = (TextView)view.findViewById(R.id.ajd_job_location);
			location.setText(appliedJob.getLocation());
		}
		else {
			view.findViewById(R.id.ajd_job_location).setVisibility(View.GONE);
		}
		
		if (appliedJob.getApplied() != null) {
			TextView appliedDate = (TextView)view.findViewById(R.id.ajd_applied_date);
			// Uses the device's locale short date pattern through android.text.format.DateFormat,
			// which returns a java.text.DateFormat. The result is a date only, with no time part.
			DateFormat appliedFormat = android.text.format.DateFormat.getDateFormat(getSherlockActivity());
			String appliedString = appliedFormat.format(appliedJob.getApplied());
			appliedDate.setText(appliedString);
		}
		else {
			view.findViewById(R.id.ajd_applied_date).setVisibility(View.GONE);
		}
				
		// Hide the title and subtitle rows if not used.

		if ((Utility.isStringNullOrEmpty(appliedJob.getResumeTitle())) || (Utility.isStringNullOrEmpty(appliedJob.getResumeText()))) {
			View resumeTitle = view.findViewById(R.id.tableRowResumeTitle);
			View resumeSubtitle = view.findViewById(R.id.tableRowResumeSubtitle);
			resumeTitle.setVisibility(View.GONE);
			resumeSubtitle.setVisibility(View.GONE);
		}
		else {
			// Reached only when both the résumé title and text are non-empty. A title with empty
			// text hides both rows. The subtitle shows only the title; the text is used only when
			// a row is tapped.
			TextView resumeText = (TextView)view.findViewById(R.id.ajd_resume_subtitle);
			resumeText.setText(appliedJob.getResumeTitle());
		}
		
		// Same rule as the résumé: the cover letter rows show only when both title and text are
		// non-empty, and the subtitle displays the title.
		if ((Utility.isStringNullOrEmpty(appliedJob.getCoverLetterTitle())) || (Utility.isStringNullOrEmpty(appliedJob.getCoverLetterText()))) {
			View coverLetterTitle = view.findViewById(R.id.tableRowCoverLetterTitle);
			View coverLetterSubtitle = view.findViewById(R.id.tableRowCoverLetterSubtitle);
			coverLetterTitle.setVisibility(View.GONE);
			coverLetterSubtitle.setVisibility(View.GONE);
		}
		else {
			TextView cvText = (TextView)view.findViewById(R.id.ajd_coverletter_subtitle);
			cvText.setText(appliedJob.getCoverLetterTitle());
		}
	}

	/**
	 * Covers five row pairs, each wired to one handler, so tapping either the title row or the
	 * subtitle row does the same thing. Rows hidden with GONE still get listeners but cannot be
	 * tapped.
	 */
	private void setOnClickListeners() {
		setApplySurveyOnClickListener();
		setJobDetailsOnClickListener();
		setResumeOnClickListener();
		setCoverLetterOnClickListener();
		setJobCompetitionOnClickListener();
	}
	
	/**
	 * Every set…OnClickListener method follows this pattern: find the subtitle and title TableRows
	 * in the inflated view and point both at one handler.
	 */
	private void setJobCompetitionOnClickListener() {
		TableRow jobCompetitionSubtitleRow = (TableRow)getView().findViewById(R.id.tableRowJobCompetitionSubtitle);
		jobCompetitionSubtitleRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onJobCompetitionClick();
			}
			
		});
		
		TableRow jobCompetitionTitleRow = (TableRow)getView().findViewById(R.id.tableRowJobCompetitionTitle);
		jobCompetitionTitleRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onJobCompetitionClick();
			}
			
		});
	}

	private void setCoverLetterOnClickListener() {
		TableRow coverLetterSubtitleRow = (TableRow)getView().findViewById(R.id.tableRowCoverLetterSubtitle);
		coverLetterSubtitleRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onCoverLetterClick();
			}
			
		});
		
		TableRow coverLetterTitleRow = (TableRow)getView().findViewById(R.id.tableRowCoverLetterTitle);
		coverLetterTitleRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onCoverLetterClick();
			}
			
		});
	}

	private void setResumeOnClickListener() {
		TableRow resumeSubtitleRow = (TableRow)getView().findViewById(R.id.tableRowResumeSubtitle);
		resumeSubtitleRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onResumeClick();
			}
			
		});
		
		TableRow resumeTitleRow = (TableRow)getView().findViewById(R.id.tableRowResumeTitle);
		resumeTitleRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onResumeClick();
			}
			
		});
	}

	private void setJobDetailsOnClickListener() {
		TableRow jobDetailsSubtitleRow = (TableRow)getView().findViewById(R.id.tableRowJobDetailsSubtitle);
		jobDetailsSubtitleRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onJobDetailsClick();
			}
			
		});
		
		TableRow jobDetailsTitleRow = (TableRow)getView().findViewById(R.id.tableRowJobDetailsTitle);
		jobDetailsTitleRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onJobDetailsClick();
			}
			
		});
	}

	private void setApplySurveyOnClickListener() {
		TableRow applySurveySubtitleRow = (TableRow)getView().findViewById(R.id.tableRowApplySurveySubtitle);
		applySurveySubtitleRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onApplySurveyClick();				
			}
			
		});
		
		TableRow applySurveyTitleRow = (TableRow)getView().findViewById(R.id.tableRowApplySurveyTitle);
		applySurveyTitleRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onApplySurveyClick();				
			}
			
		});
	}
	
	/**
	 * In dual pane, swaps the right pane for a JobCompetitionFragment built from the job's did.
	 * The transaction goes on the back stack, so Back brings the earlier right pane content back.
	 * In single pane, the did travels as the "jobDid" extra.
	 */
	private void onJobCompetitionClick() {
		
		SocratesApp.logFlurry("Applied Job Details - Clicked Job Competition");

		if (getIsDualPane()) {
			FragmentManager fm = getFragmentManager();
			
			fm.findFragmentById(R.id.right_pane_fragment_container);

			Fragment fragment = JobCompetitionFragment.newInstance(appliedJob.getDid());
			int containerResId = R.id.right_pane_fragment_container;

			FragmentTransaction ft = fm.beginTransaction();

			ft.replace(containerResId, fragment)
					.show(fragment)
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
					.addToBackStack(null).commit();
			
		} 
		else {
			Intent intent = new Intent(getSherlockActivity(), JobCompetition.class);
			intent.putExtra("jobDid", appliedJob.getDid());
		    startActivity(intent);
		}
	}

	/**
	 * Text and title are passed separately. When the rows are visible, both are non-empty.
	 */
	private void onCoverLetterClick() {
		
		SocratesApp.logFlurry("Applied Job Details - Clicked Cover Letter");
		
		if (getIsDualPane()) {
			FragmentManager fm = getFragmentManager();
			
			fm.findFragmentById(R.id.right_pane_fragment_container);

			Fragment fragment = CoverLetterViewFragment.newInstance(appliedJob.getCoverLetterText(), appliedJob.getCoverLetterTitle());
			int containerResId = R.id.right_pane_fragment_container;

			FragmentTransaction ft = fm.beginTransaction();

			ft.replace(containerResId, fragment)
					.show(fragment)
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
					.addToBackStack(null).commit();
			
		} 
		else {
			Intent intent = new Intent(getSherlockActivity(), CoverLetterView.class);
			intent.putExtra("coverLetterText", appliedJob.getCoverLetterText());
			intent.putExtra("coverLetterTitle", appliedJob.getCoverLetterTitle());
		    startActivity(intent);
		}
	}

	private void onResumeClick() {
		
		SocratesApp.logFlurry("Applied Job Details - Clicked Resume");
		
		// Builds a résumé model from only the text and title stored on the applied job. The same
		// object feeds the fragment or the "listedResumeModel" extra.
		ListedResumeModel listedResumeModel = new ListedResumeModel();
		
		listedResumeModel.setText(appliedJob.getResumeText());
		listedResumeModel.setTitle(appliedJob.getResumeTitle());
		
		if (getIsDualPane()) {
			FragmentManager fm = getFragmentManager();
			
			fm.findFragmentById(R.id.right_pane_fragment_container);

			Fragment fragment = ResumeViewFragment.newInstance(listedResumeModel);
			int containerResId = R.id.right_pane_fragment_container;

			FragmentTransaction ft = fm.beginTransaction();

			ft.replace(containerResId, fragment)
					.show(fragment)
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
					.addToBackStack(null).commit();
			
		} 
		else {
			Intent intent = new Intent(getSherlockActivity(), ResumeView.class);
			intent.putExtra("listedResumeModel", listedResumeModel);
		    startActivity(intent);
		}
	}

	/**
	 * Passes the whole applied job. In single pane it goes under the "listedJobModel" extra.
	 */
	private void onJobDetailsClick() {
		
		SocratesApp.logFlurry("Applied Job Details - Clicked Job Details");
		
		if (getIsDualPane()) {
			FragmentManager fm = getFragmentManager();
			
			fm.findFragmentById(R.id.right_pane_fragment_container);

			Fragment fragment = JobDetailsFragment.newInstance(appliedJob);
			int containerResId = R.id.right_pane_fragment_container;

			FragmentTransaction ft = fm.beginTransaction();

			ft.replace(containerResId, fragment)
					.show(fragment)
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
					.addToBackStack(null).commit();
			
		} 
		else {
			Intent intent = new Intent(getSherlockActivity(), JobDetails.class);
			intent.putExtra("listedJobModel", appliedJob);
		    startActivity(intent);
		}
	}

	/**
	 * Unlike the other handlers, the back stack entry is named "ApplySurveyFragment", so
	 * FragmentManager can pop back to it by that name.
	 */
	private void onApplySurveyClick() {
		
		SocratesApp.logFlurry("Applied Job Details - Clicked Apply Survey");
		
		if (getIsDualPane()) {
			FragmentManager fm = getFragmentManager();
			
			fm.findFragmentById(R.id.right_pane_fragment_container);

			Fragment fragment = ApplySurveyFragment.newInstance(appliedJob);
			int containerResId = R.id.right_pane_fragment_container;

			FragmentTransaction ft = fm.beginTransaction();

			ft.replace(containerResId, fragment)
					.show(fragment)
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
					.addToBackStack("ApplySurveyFragment").commit();
		}
		else {
			Intent resultIntent = new Intent(getSherlockActivity(), ApplySurvey.class);
			resultIntent.putExtra("appliedJob", appliedJob);
			startActivity(resultIntent);
		}
	}
	
	/**
	 * The null check ensures there is a did to query with. The new value is whatever select
	 * returns for that did, which replaces the old reference outright.
	 */
	private void refreshAppliedJobFromDB() {
		if (appliedJob != null) {
			appliedJob = 
					SavedJobLoader.select(getSherlockActivity(), appliedJob.getDid());
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current, possibly reloaded, job so onCreateView can restore it and reload it
		// again by did.
		outState.putParcelable("appliedJob", appliedJob);
	}
	
}
