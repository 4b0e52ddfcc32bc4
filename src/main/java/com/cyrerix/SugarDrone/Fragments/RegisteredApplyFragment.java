/*
 * Drives a job application form for a signed-in user. It gets a blank application, either loaded
 * in the background by the job's id or built locally when the job has no screener, adds resume and
 * cover letter questions from the stored lists, and renders it through the base form's
 * generateForm. Pressing apply validates the form and sends the request in a background task,
 * whose result opens a quick-apply screen of recommended jobs or shows a result dialog.
 * Recommended jobs load in parallel once the form is shown, and flags saved with the instance
 * state keep a recreated fragment from loading them twice. Content observers on the resume and
 * cover letter providers refresh those two questions on the main thread when the stored lists
 * change.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyrerix.SugarDrone.Activities.QuickApplyActivity;
import com.cyrerix.SugarDrone.Components.Forms.CBFormFragment;
import com.cyrerix.SugarDrone.Components.Forms.FormSpinner;
import com.cyrerix.SugarDrone.Components.Forms.FormTextAreaSpinnerCombo;
import com.cyrerix.SugarDrone.Components.Forms.FormWidget;
import com.cyrerix.SugarDrone.Loaders.ApplicationLoader;
import com.cyrerix.SugarDrone.Loaders.ListedCoverLetterLoader;
import com.cyrerix.SugarDrone.Loaders.ListedJobLoader;
import com.cyrerix.SugarDrone.Loaders.ListedResumeLoader;
import com.cyrerix.SugarDrone.Loaders.RecommendJobLoader;
import com.cyrerix.SugarDrone.Loaders.SavedJobLoader;
import com.cyrerix.SugarDrone.Models.AnswerModel;
import com.cyrerix.SugarDrone.Models.ApplicationExpectedResponseFormat;
import com.cyrerix.SugarDrone.Models.ApplicationQuestionType;
import com.cyrerix.SugarDrone.Models.BlankApplicationModel;
import com.cyrerix.SugarDrone.Models.JobModel;
import com.cyrerix.SugarDrone.Models.ListedCoverLetterModel;
import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.Models.ListedResumeModel;
import com.cyrerix.SugarDrone.Models.QuestionModel;
import com.cyrerix.SugarDrone.Models.RequestApplicationModel;
import com.cyrerix.SugarDrone.Notifiers.AppliedJobNotifier;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RegisteredApplyFragment extends CBFormFragment 
{
	/**
	 * Kept so onDestroy can cancel a send that is still running.
	 */
	private ApplyAsync applyAsync;
	/**
	 * Checked in onStart, where a task cancelled by onStop is replaced by a fresh one for the same
	 * job id.
	 */
	private LoadApplicationAsync loadApplicationAsync;
	private JobModel jobModel;
	/**
	 * Null until a blank application is received or built; once set, it is saved under
	 * "application", and a recreated fragment shows the form at once instead of loading again.
	 */
	private BlankApplicationModel application;
	private LoadRecommendationAsync recommendationAsync;
	/**
	 * Set from the recommendation task's result, which can be null; once loading has finished, a
	 * null or empty list leads to the success dialog instead of quick apply.
	 */
	private ArrayList<ListedJobModel> recommendations;
	/**
	 * Set when the blank application came back null, so a recreated fragment shows the failure
	 * view without loading again.
	 */
	private boolean isFailed;
	private ProgressDialog applyProgressDialog;
	/**
	 * Taken from the arguments, defaulting to true; false means the application is built locally
	 * with no network load.
	 */
	private boolean hasScreener;
	private ResumeObserver resumeObserver;
	private Handler resumeRefreshHandler;
	private CoverLetterObserver coverLetterObserver;
	private Handler coverLetterRefreshHandler;
	private String jobDescription;
	private boolean isInProgressLoading = false;
	/**
	 * Set only by the recommendation task's onPostExecute; while it is false, a successful apply
	 * opens quick apply without a job list.
	 */
	private boolean isRecommendationFinishLoading = false;
	
	/**
	 * Loads cancelled in onStop before they finished start again here.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		// isCancelled excludes a load that ran to completion, so an application already fetched is
		// not fetched again.
		if(loadApplicationAsync != null && loadApplicationAsync.isCancelled())
		{
			loadApplicationAsync = new LoadApplicationAsync(this);
			loadApplicationAsync.execute(jobModel.getDid());
		}
		
		// The flag decides here, not the task status: a completed load leaves it true, so only a
		// load that onStop cleared is restarted.
		if(recommendationAsync != null && isInProgressLoading == false)
		{
			isInProgressLoading = true;
			recommendationAsync = new LoadRecommendationAsync(this);
			recommendationAsync.execute(jobModel.getDid());
		}
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
		
		// Only running tasks are cancelled; a finished task keeps its status, so onStart leaves it
		// alone.
		if(loadApplicationAsync != null && loadApplicationAsync.getStatus() == AsyncTask.Status.RUNNING)
			loadApplicationAsync.cancel(true);
		
		if(recommendationAsync != null && recommendationAsync.getStatus() == AsyncTask.Status.RUNNING)
		{
			recommendationAsync.cancel(true);
			// No load is in progress any more, so onStart or a restored fragment loads again.
			isInProgressLoading = false;
		}
	}
	
	@Override 
	public void onDestroy()
    {
    	super.onDestroy();
    
    	// Cancelled AsyncTasks get onCancelled instead of onPostExecute, so no result callback
    	// reaches this fragment after it is destroyed.
    	if(applyAsync != null)
    		applyAsync.cancel(true);
    	
    	if(loadApplicationAsync != null)
    		loadApplicationAsync.cancel(true);
    	
    	if(recommendationAsync != null)
    		recommendationAsync.cancel(true);
    	
    	recommendations = null;
    	jobModel = null;
    	jobDescription = null;
    	application = null;
    	
    	// Dialogs are dismissed before their references are dropped, so none stays on screen after
    	// the fragment is gone.
    	if(applySuccessDialog != null)
    		applySuccessDialog.dismiss();
    	applySuccessDialog = null;
    	if(applyProgressDialog != null)
    		applyProgressDialog.dismiss();
    	applyProgressDialog = null;
    
    	// Unregistered here to match the registration in onCreateView, so provider changes stop
    	// posting refresh messages.
    	if(resumeObserver != null)
    	{
    		getSherlockActivity().getContentResolver().unregisterContentObserver(resumeObserver);
    	}
    	
    	if(coverLetterObserver != null)
    	{
    		getSherlockActivity().getContentResolver().unregisterContentObserver(coverLetterObserver);
    	}
    }
	
	/**
	 * Stores the inputs in the arguments under the keys onCreateView reads on a first creation;
	 * the application goes under "blankApplication" here but under "application" in the saved
	 * state.
	 */
	public static RegisteredApplyFragment newInstance(final JobModel jobModel, 
			final String jobDescription, 
			final boolean hasScreener, 
			final BlankApplicationModel application)
	{
		final RegisteredApplyFragment fragment = new RegisteredApplyFragment();
		
		final Bundle bundle = new Bundle();
		bundle.putParcelable("listedJobModel", jobModel);
		bundle.putString("jobDescription", jobDescription);
		bundle.putBoolean("hasScreener", hasScreener);
		bundle.putParcelable("blankApplication", application);
		
		fragment.setArguments(bundle);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		final View view = inflater.inflate(R.layout.application_fragment, container, false);
		
		// Each handler is created once per instance; it is built on the main thread with the
		// no-argument constructor, so it binds to the main looper, and refreshResume and
		// refreshCoverLetter run where views may be changed.
		if(resumeRefreshHandler == null)
		{
			resumeRefreshHandler = new Handler()
			{
				@Override
				public void handleMessage(final Message message)
				{
					refreshResume();
				}
			};
		}
		
		if(coverLetterRefreshHandler == null)
		{
			coverLetterRefreshHandler = new Handler()
			{
				@Override
				public void handleMessage(final Message message)
				{
					refreshCoverLetter();
				}
			};
		}
		
		if(resumeObserver == null)
		{
			resumeObserver = new ResumeObserver(resumeRefreshHandler);
		}
		final Uri resumeUri = Uri.parse("content://com.cyrerix.SugarDrone.Resume/resume/");
		// Registered with notifyForDescendants true, so a change to any URI under the resume path
		// triggers a refresh.
		getSherlockActivity().getContentResolver().registerContentObserver(resumeUri, true, resumeObserver);
	
		if(coverLetterObserver == null)
		{
			coverLetterObserver = new CoverLetterObserver(coverLetterRefreshHandler);
		}
		final Uri coverLetterUri = Uri.parse("content://com.cyrerix.SugarDrone.CoverLetter/coverLetter/");
		getSherlockActivity().getContentResolver().registerContentObserver(coverLetterUri, true, coverLetterObserver);
		
		// A first creation reads the arguments; a recreation reads the saved state, including the
		// loaded application, recommendations and loading flags, so finished work is not redone.
		if(savedInstanceState == null)
    	{
    		isFailed = false;
			jobModel = getArguments().getParcelable("listedJobModel");
			jobDescription = getArguments().getString("jobDescription");
			hasScreener = getArguments().getBoolean("hasScreener", true);
			application = getArguments().getParcelable("blankApplication");
    	}
    	else
    	{
    		jobModel = savedInstanceState.getParcelable("listedJobModel");
    		jobDescription = savedInstanceState.getString("jobDescription");
    		application = savedInstanceState.getParcelable("application");
    		isFailed = savedInstanceState.getBoolean("isFailed");
    		hasScreener = savedInstanceState.getBoolean("hasScreener");
    		recommendations = savedInstanceState.getParcelableArrayList("recommendations");
    		isInProgressLoading = savedInstanceState.getBoolean("isInProgressLoading");
    		isRecommendationFinishLoading = savedInstanceState.getBoolean("isRecommendationFinishLoading");
    	}
		
		return view;
	}
	
	@Override
    public void onActivityCreated(final Bundle savedInstanceState) 
	{
        super.onActivityCreated(savedInstanceState);
      
        // Three cases: an application already in hand is shown at once, a previous null load shows
        // the failure view, and otherwise the form is loaded or built locally. Example:
        // hasScreener false with no saved state gives createApplication() and then
        // displayApplication, with no network call.
        if(application != null)
		{
        	// The held application goes through createApplication again, which rebuilds its resume
        	// and cover letter questions from the current stored lists.
        	createApplication(application);
			displayApplication();
			
		
			/*
			 * Only load recommendations if we haven't gotten them already.
			 */
			if(recommendations == null && isInProgressLoading == false)
			{
				// The flag stays set after the task ends and is saved with the instance state, so
				// a recreated fragment does not start a second recommendation load. onStop clears
				// it when it cancels the load.
				isInProgressLoading = true;
				recommendationAsync = new LoadRecommendationAsync(this);
				recommendationAsync.execute(jobModel.getDid());
			}
		}
		else
		{
			if(isFailed)
			{
				displayFailiure();
			}
			else
			{	
				// Only displayApplication hides this loading view.
				displayLoading();
				
				if(hasScreener)
				{
					loadApplicationAsync = new LoadApplicationAsync(this);
					loadApplicationAsync.execute(jobModel.getDid());
				}
				else
				{
					createApplication();
					displayApplication();
				}
			}
		}
    }
	
	@Override
	public void onSaveInstanceState(final Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		
		// These keys must match the ones read in onCreateView's saved-state branch.
		bundle.putParcelable("listedJobModel", jobModel);
		bundle.putString("jobDescription", jobDescription);
		bundle.putParcelable("application", application);
		bundle.putBoolean("isFailed", isFailed);
		bundle.putBoolean("hasScreener", hasScreener);
		bundle.putParcelableArrayList("recommendations", recommendations);
		bundle.putBoolean("isInProgressLoading", isInProgressLoading);
		bundle.putBoolean("isRecommendationFinishLoading", isRecommendationFinishLoading);
	}
	
	private void refreshResume()
	{
		// Nothing changes when the form has no widget with this id, when the widget is another
		// type, or when the stored list is null or empty; the previous choices then stay.
		final FormWidget resumeWidget = getWidgetById("ResumeID");
		
		if(resumeWidget != null && resumeWidget instanceof FormSpinner)
		{
			final List<ListedResumeModel> resumes = ListedResumeLoader.select(getSherlockActivity());
			if(resumes != null && resumes.size() > 0)
			{
				final QuestionModel resumeQuestion = constructResumeQuestionModel(resumes);
				FormSpinner formSpinner = (FormSpinner) resumeWidget;
				formSpinner.updateQuestionModel(resumeQuestion);
			}
		}
	}
	
	private void refreshCoverLetter()
	{
		// Same steps as refreshResume, for the cover letter combo widget.
		final FormWidget coverLetterWidget = getWidgetById("CoverLetterID");
		
		if(coverLetterWidget != null && coverLetterWidget instanceof FormTextAreaSpinnerCombo)
		{
			final List<ListedCoverLetterModel> letters = ListedCoverLetterLoader.select(getSherlockActivity());
			if(letters != null && letters.size() > 0)
			{
				final QuestionModel coverLetterQuestion = constructCoverLetterQuestionModel(letters);
				final FormTextAreaSpinnerCombo textAreaSpinnerCombo = (FormTextAreaSpinnerCombo) coverLetterWidget;
				textAreaSpinnerCombo.updateQuestionModel(coverLetterQuestion);
			}
		}
	}
	
	/**
	 * Builds the required resume question. Its id "ResumeID" is how refreshResume and getResumeId
	 * find the widget, and each resume becomes an answer with the resume's external id and its
	 * title.
	 */
	private QuestionModel constructResumeQuestionModel(final List<ListedResumeModel> resumes)
	{
		final QuestionModel resumeQuestion = new QuestionModel();
		resumeQuestion.setQuestionType(ApplicationQuestionType.Basic);
		resumeQuestion.setIsRequired(true);
		resumeQuestion.setQuestionText(getString(R.string.application_resume_title));
		resumeQuestion.setExpectResponseFormat(ApplicationExpectedResponseFormat.AnswerID);
		resumeQuestion.setQuestionID("ResumeID");

		final List<AnswerModel> resumeAnswers = new ArrayList<AnswerModel>();
		resumeQuestion.setAnswers(resumeAnswers);

		for(final ListedResumeModel resume : resumes)
		{
			final AnswerModel answer = new AnswerModel();
			answer.setAnswerID(resume.getExternalId());
			answer.setAnswerText(resume.getTitle());
			answer.setQuestionID("ResumeID");
			resumeAnswers.add(answer);
		}
		
		return resumeQuestion;
	}
	
	/**
	 * Builds the optional cover letter question in the same shape; each answer also carries the
	 * letter text as display text. An empty list gives a question with no answers.
	 */
	private QuestionModel constructCoverLetterQuestionModel(final List<ListedCoverLetterModel> letters)
	{
		final QuestionModel coverLetterQuestion = new QuestionModel();
		coverLetterQuestion.setQuestionType(ApplicationQuestionType.Basic);
		coverLetterQuestion.setIsRequired(false);
		coverLetterQuestion.setQuestionText(getString(R.string.application_cover_letter_title));
		coverLetterQuestion.setExpectResponseFormat(ApplicationExpectedResponseFormat.CoverLetterSpinnerCombo);
		coverLetterQuestion.setQuestionID("CoverLetterID");

		final List<AnswerModel> letterAnswers = new ArrayList<AnswerModel>();
		coverLetterQuestion.setAnswers(letterAnswers);

		for(final ListedCoverLetterModel letter : letters)
		{
			final AnswerModel answer = new AnswerModel();
			answer.setAnswerID(letter.getDid());
			answer.setAnswerText(letter.getName());
			answer.setQuestionID("CoverLetterID");
			answer.setDisplayAnswerText(letter.getText());
			letterAnswers.add(answer);
		}
		
		return coverLetterQuestion;
	}
	
	/**
	 * In dual-pane mode the back stack is popped; otherwise the whole hosting activity is
	 * finished.
	 */
	private void onFinished()
	{
		if(getIsDualPane())
			getSherlockActivity().getSupportFragmentManager().popBackStack();
		else
			getSherlockActivity().finish();
	}
	
	/**
	 * Adapts a loaded or restored blank application in place. The resume question is appended only
	 * when at least one resume is stored; the cover letter question is always appended. Each one
	 * raises the question total by one.
	 */
	private void createApplication(final BlankApplicationModel blankApplication)
	{
		application = blankApplication;
		
		// Both questions appended below are of type Basic, so removing that type first keeps a
		// second pass over the same application from adding them twice.
		application.removeQuestionsByType(ApplicationQuestionType.Basic);
		
		final List<ListedResumeModel> resumes = ListedResumeLoader.select(getSherlockActivity());
		
		if(resumes.size() > 0)
		{
			final QuestionModel resumeQuestion = constructResumeQuestionModel(resumes);
			application.getQuestions().add(resumeQuestion);
			application.setQuestionTotal(application.getQuestionTotal() + 1);
		}
		
		final List<ListedCoverLetterModel> letters = ListedCoverLetterLoader.select(getSherlockActivity());

		final QuestionModel coverLetterQuestion = constructCoverLetterQuestionModel(letters);
		application.getQuestions().add(coverLetterQuestion);
		application.setQuestionTotal(application.getQuestionTotal() + 1);
	}
	
	/**
	 * Builds a local application from the job's id and title for a job with no screener; its list
	 * holds only the resume and cover letter questions. Example: with two resumes stored, both
	 * questions are added and the total goes from 1 to 2.
	 */
	private void createApplication()
	{
		application = new BlankApplicationModel();
		application.setJobDID(jobModel.getDid());
		application.setJobTitle(jobModel.getTitle());
		// The total starts at 1 for the cover letter question, which is always added; the resume
		// question adds one when there is a resume, as in the blank-application path.
		application.setQuestionTotal(1);

		final List<QuestionModel> questions = new ArrayList<QuestionModel>();
		application.setQuestions(questions);
		
		final List<ListedResumeModel> resumes = ListedResumeLoader.select(getSherlockActivity());
		
		if(resumes.size() > 0)
		{
			final QuestionModel resumeQuestion = constructResumeQuestionModel(resumes);
			questions.add(resumeQuestion);
			application.setQuestionTotal(application.getQuestionTotal() + 1);
		}
		
		final List<ListedCoverLetterModel> letters = ListedCoverLetterLoader.select(getSherlockActivity());

		final QuestionModel coverLetterQuestion = constructCoverLetterQuestionModel(letters);
		questions.add(coverLetterQuestion);
	}
	
	private void displayApplication()
	{
		// generateForm fills the container from the application's questions and is given the
		// listener for its buttons; only then is the form shown and the loading view hidden.
		final ViewGroup parentView = (ViewGroup) getView().findViewById(R.id.application_container);
		generateForm(application, parentView, new OnButtonClickListener());
		parentView.setVisibility(View.VISIBLE);
		getView().findViewById(R.id.ay_loading).setVisibility(View.GONE);
	}

	private void displayLoading()
	{
		getView().findViewById(R.id.ay_loading).setVisibility(View.VISIBLE);
	}
	
	private void displayFailiure()
	{
		getView().findViewById(R.id.ay_failure).setVisibility(View.VISIBLE);
	}
	
	private void displayNotAcceptOnlineApplication()
	{
		getView().findViewById(R.id.ay_not_accept).setVisibility(View.VISIBLE);
	}
	

	
	/**
	 * Creates a new non-cancelable dialog on each call and keeps it in the field that
	 * dismissApplyProgressDialog and onDestroy close.
	 */
	private void showLoadingDialog()
	{
		applyProgressDialog = new ProgressDialog(getSherlockActivity());
		applyProgressDialog.setMessage(getString(R.string.jd_apply_wait));
		applyProgressDialog.setCancelable(false);
		applyProgressDialog.show();
	}
	
	/**
	 * A null or empty id later keeps quick apply from opening once recommendations have finished
	 * loading.
	 */
	private String getResumeId()
	{
		final FormWidget resumeWidget = getWidgetById("ResumeID");
		
		// No resume question is added when the user has no resumes
		if(resumeWidget == null)
		{
			return null;
		}
		
		return resumeWidget.getResponse();
	}
	
	/**
	 * Fetches the blank application for the job id passed to execute, holding the fragment weakly
	 * so a pending load does not keep a destroyed fragment alive.
	 */
	private static class LoadApplicationAsync extends AsyncTask<String, Void, BlankApplicationModel>
	{
		private WeakReference<RegisteredApplyFragment> caller;
		
		public LoadApplicationAsync(final RegisteredApplyFragment fragment)
		{
			caller = new WeakReference<RegisteredApplyFragment>(fragment);
		}
		
		@Override
		protected BlankApplicationModel doInBackground(String... params) 
		{
			final String jobDid = params[0];
			return ApplicationLoader.getBlankApplication(jobDid);
		}
		
		@Override
		protected void onProgressUpdate(Void... voids)
		{
		}
		
		@Override
		protected void onPostExecute(BlankApplicationModel param) 
		{
			// The result is dropped if the fragment was collected, has no activity or has no view,
			// because setApplication reads and changes views.
			final RegisteredApplyFragment fragment = caller.get();
			
			if(fragment != null)
			{
				if(fragment.getSherlockActivity() != null)
				{
					if(fragment.getView() != null)
					{
						fragment.setApplication(param);
					}
				}
			}
		}
	}
	
	private static class LoadRecommendationAsync extends AsyncTask<String, Void, List<ListedJobModel>>
	{
		private WeakReference<RegisteredApplyFragment> caller;
		
		public LoadRecommendationAsync(final RegisteredApplyFragment fragment)
		{
			caller = new WeakReference<RegisteredApplyFragment>(fragment);
		}
		
		@Override
		protected List<ListedJobModel> doInBackground(String... params) 
		{
			// The fragment is needed only as the source of a context for the job markers; without
			// it the unfiltered list is returned.
			final RegisteredApplyFragment fragment = caller.get();
			final String jobDid = params[0];
			final List<ListedJobModel> recs = RecommendJobLoader.loadRecommendFullJobByJobDID(jobDid);
			
			if(recs != null && fragment != null)
			{
				if(fragment.getSherlockActivity() != null)
				{
					// The markers are set on the whole list before the loop reads each job's
					// applied flag.
					ListedJobLoader.setListedJobMarkers(fragment.getSherlockActivity(), recs);
					final ArrayList<ListedJobModel> tmpJobs = new ArrayList<ListedJobModel>();
					for(final ListedJobModel job : recs)
					{
						if(!job.getIsApplied())
						{
							/*
							 * Keep only jobs not yet applied to, limited to the first 50.
							 */
							tmpJobs.add(job);
						}
						
						// The size check comes after the add, so at most instantApplyLimit jobs
						// are kept. Example: with a limit of 2 and jobs A (applied), B, C, D, the
						// loop skips A, adds B and C, then stops.
						if(tmpJobs.size() >= SocratesApp.instantApplyLimit)
						{
							break;
						}
					}
					
					// When every job is already applied to, the filtered list is empty, and the
					// full list is returned instead.
					if(tmpJobs.size() > 0)
					{
						return tmpJobs;
					}
				}
			}
			
			return recs;
		}
		
		@Override
		protected void onPostExecute(List<ListedJobModel> recs) 
		{
			final RegisteredApplyFragment fragment = caller.get();
			if(fragment != null)
			{
				// The result is stored even when it is null, and the finished flag is set either
				// way; only fields change, so no activity or view check is needed.
				fragment.setRecommendations((ArrayList<ListedJobModel>) recs);
				fragment.setIsRecommendationFinishLoading(true);
			}
		}
	}	
	
	private void setApplication(BlankApplicationModel model)
	{
		// A null model means the load failed; a model without a job id means the job takes no
		// online application; otherwise the form is built and shown, and recommendations are
		// requested.
		if(model != null)
		{
			if(!Utility.isStringNullOrEmpty(model.getJobDID()))
			{
				SocratesApp.logFlurry("Registered Apply - Blank Application Loaded Success");
				createApplication(model);
				displayApplication();
				
			
				/*
				 * Only load recommendations if we haven't gotten them already.
				 */
				if(recommendations == null && isInProgressLoading == false)
				{
					isInProgressLoading = true;
					recommendationAsync = new LoadRecommendationAsync(this);
					recommendationAsync.execute(jobModel.getDid());
				}
			}
			else
			{
				SocratesApp.logFlurry("Registered Apply - job does not accept online application");
				displayNotAcceptOnlineApplication();
			}
		}
		else
		{
			SocratesApp.logFlurry("Registered Apply - Blank Application Loading Failure");
			// Saved with the state, so a recreated fragment shows the failure view instead of
			// loading again.
			isFailed = true;
			displayFailiure();
		}
	}
	
	/**
	 * Built on the first invalid submit and shown again on later ones.
	 */
	private AlertDialog incompleteDialog = null;
	
	/**
	 * Handles the send result on the main thread. Complete records the applied job, then opens
	 * quick apply or shows the success dialog; any other status shows an incomplete or failure
	 * message and enables the apply button again.
	 */
	private void setApplicationStatus(final ApplicationLoader.ApplicationStatus status, final RequestApplicationModel requestApplicationModel)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		final String resumeId = getResumeId();
		
		if(status == ApplicationLoader.ApplicationStatus.Complete)
		{
			SocratesApp.logFlurry("Registered Apply - Apply Success");
			// Each listed start type logs its own extra event; other start types log only the
			// success event above.
			if(SocratesApp.getAppStartType().equals(SocratesApp.AppStartType.ApplicationViewedPushNotification))
			{
				SocratesApp.logFlurry("Registered Apply - EOI From Application Viewed Push Notification");
			}
			else if(SocratesApp.getAppStartType().equals(SocratesApp.AppStartType.ApplySurveyLocalNotification))
			{
				SocratesApp.logFlurry("Registered Apply - EOI From Apply Survey Local Notification");
			}
			else if(SocratesApp.getAppStartType().equals(SocratesApp.AppStartType.HomePageDeepLink))
			{
				SocratesApp.logFlurry("Registered Apply - EOI From Homepage Deep Link");
			}
			else if(SocratesApp.getAppStartType().equals(SocratesApp.AppStartType.JobDetailsDeepLink))
			{
				SocratesApp.logFlurry("Registered Apply - EOI From Job Details Deep Link");
			}
			else if(SocratesApp.getAppStartType().equals(SocratesApp.AppStartType.JobResultsDeepLink))
			{
				SocratesApp.logFlurry("Registered Apply - EOI From Job Results Deep Link");
			}
			
			// The id returned here is passed to recordAppliedJob together with the job, the sent
			// request and the description.
			int notificationID = AppliedJobNotifier.CreateNotification(getSherlockActivity());
			SavedJobLoader.recordAppliedJob(getSherlockActivity(), jobModel, requestApplicationModel, jobDescription, null, notificationID);

			if((!Utility.isStringNullOrEmpty(resumeId) && isRecommendationFinishLoading && recommendations != null && recommendations.size() > 0) || (!isRecommendationFinishLoading))
			{
				/*
				 * If the user has a resume, recommendations are loaded and there is at least one,
				 * or recommendations are still loading, show the Quick Apply Activity.
				 * Otherwise, show the Apply Success message.
				 */
				Intent intent = new Intent(getSherlockActivity(), QuickApplyActivity.class);
				
				// While recommendations are still loading, no job list goes into the intent; only
				// the previous job and the resume id are sent.
				if(isRecommendationFinishLoading)
				{
					intent.putExtra("listedJobModels", recommendations);
				}
				
				intent.putExtra("previousJob", jobModel);
				intent.putExtra("resumeDid", resumeId);
				startActivity(intent);
				onFinished();
			}
			else
			{
				builder.setMessage(getString(R.string.jd_apply_success));
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialogInterface, final int which)
					{
						// On this path the screen closes only after the user confirms the dialog.
						applySuccessDialog.dismiss();
						onFinished();
					}
				});
				
				applySuccessDialog = builder.create();
				applySuccessDialog.show();
			}
		}
		else
		{
			SocratesApp.logFlurry("Registered Apply - Apply Failure");
			if(status == ApplicationLoader.ApplicationStatus.Incomplete)
			{
				builder.setMessage(getString(R.string.jd_apply_incomplete));
			}
			else
			{
				builder.setMessage(getString(R.string.jd_apply_failure));
			}
			
			builder.create().show();
			
			// The apply button was disabled on click and is enabled again only here, so a failed
			// send can be retried.
			enableApplyButton();
		}
	}

	/**
	 * Referenced from the OK button's listener and dismissed in onDestroy.
	 */
	private AlertDialog applySuccessDialog = null;
	/**
	 * Sends the filled form; requestApplicationModel is kept in a field so onPostExecute can pass
	 * the sent request to setApplicationStatus.
	 */
	private static class ApplyAsync extends AsyncTask<Void, Void, ApplicationLoader.ApplicationStatus>
	{
		private WeakReference<RegisteredApplyFragment> caller;
		private RequestApplicationModel requestApplicationModel;
		
		public ApplyAsync(final RegisteredApplyFragment fragment)
		{
			caller = new WeakReference<RegisteredApplyFragment>(fragment);
		}
		
		@Override
		protected ApplicationLoader.ApplicationStatus doInBackground(Void... voids)
		{
			final RegisteredApplyFragment fragment = caller.get();
			// Error is returned unless the fragment and its activity still exist and the user can
			// be loaded; no request is sent otherwise.
			ApplicationLoader.ApplicationStatus status = ApplicationLoader.ApplicationStatus.Error;
			
			if(fragment != null)
			{
				if(fragment.getSherlockActivity() != null)
				{
			
					if(SocratesApp.checkAndLoadUser(fragment.getSherlockActivity()))
					{
						// onProgressUpdate runs on the main thread after the click handler's
						// showLoadingDialog call, which follows execute on that same thread, so
						// the dialog already exists when it is shown here.
						publishProgress();
						requestApplicationModel = fragment.getRequestApplication();
						requestApplicationModel.setExternalUserId(SocratesApp.USER.getExternalId());
						requestApplicationModel.setiPathID("ANRA");
						
						status = ApplicationLoader.sendApplication(requestApplicationModel);
					}
				}
			}
			
			return status;
		}
		
		@Override
		protected void onProgressUpdate(Void... voids)
		{
			final RegisteredApplyFragment fragment = caller.get();
			if(fragment != null)
			{
				fragment.showApplyProgressDialog();
			}
		}
		
		@Override
		protected void onPostExecute(final ApplicationLoader.ApplicationStatus param) 
		{
			final RegisteredApplyFragment fragment = caller.get();
			if(fragment != null)
			{
				if(fragment.getSherlockActivity() != null)
				{
					// The progress dialog closes before any result dialog or new activity appears.
					fragment.dismissApplyProgressDialog();
					fragment.setApplicationStatus(param, requestApplicationModel);
				}
			}
		}
	}
	
	/**
	 * Shows the dialog again only if it is not already showing.
	 */
	private void showApplyProgressDialog()
	{
		if(applyProgressDialog.isShowing() == false)
		{
			applyProgressDialog.show();
		}
	}
	
	private void dismissApplyProgressDialog()
	{
		if(applyProgressDialog != null)
		{
			applyProgressDialog.dismiss();
		}
	}
	
	private void setRecommendations(ArrayList<ListedJobModel> recs)
	{
		recommendations = recs;
	}
	
	private void setIsRecommendationFinishLoading(boolean value)
	{
		isRecommendationFinishLoading = value;
	}
	
	/**
	 * Buttons are told apart by their label: the apply label starts validation and sending, and
	 * any other button closes the screen.
	 */
	private class OnButtonClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(final View view)
		{
			if(view instanceof Button)
			{
				final Button button = (Button) view;
				
				if(button.getText().equals(getString(R.string.jd_button_apply)))
				{
					// Disabled at once so repeated taps cannot start a second send while this one
					// is checked or running.
					button.setEnabled(false);
					boolean isValid = checkIsAllInputValid();
					
					if(isValid)
					{
						applyAsync = new ApplyAsync(RegisteredApplyFragment.this);
						applyAsync.execute();
						showLoadingDialog();
					}
					else
					{
						// The dialog cannot be cancelled, so one of its buttons must be chosen:
						// the positive one returns to the form with apply enabled, and the
						// negative one sends the application anyway.
						if(incompleteDialog == null)
						{
							final AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
							builder.setMessage(getString(R.string.application_incomplete));
							builder.setCancelable(false);
							builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
							{
								public void onClick(final DialogInterface dialogInterface, final int which)
								{
									incompleteDialog.dismiss();
									button.setEnabled(true);
								}
							});
							
							builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
							{
								public void onClick(final DialogInterface dialogInterface, final int which)
								{
									applyAsync = new ApplyAsync(RegisteredApplyFragment.this);
									applyAsync.execute();
									showLoadingDialog();
								}
							});
							
							incompleteDialog = builder.create();
						}
						
						incompleteDialog.show();
					}
				}
				else
				{
					onFinished();
				}
			}
		}
	}
	
	/**
	 * onChange arrives through the handler passed in, then posts an empty message to
	 * resumeRefreshHandler, which runs refreshResume.
	 */
	private class ResumeObserver extends ContentObserver
	{
		public ResumeObserver(Handler handler) 
		{
			super(handler);
		}
		
		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			
			resumeRefreshHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Same as ResumeObserver, for the cover letter provider and refreshCoverLetter.
	 */
	private class CoverLetterObserver extends ContentObserver
	{
		public CoverLetterObserver(Handler handler)
		{
			super(handler);
		}
		
		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			
			coverLetterRefreshHandler.sendEmptyMessage(0);
		}
	}
}
