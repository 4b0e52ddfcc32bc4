/*
 * Shows one job in detail: the job model passed as an argument fills the title and listed fields
 * at once. A background task then fetches the full details by the job's DID, fills the remaining
 * rows and sets up the apply and save buttons. The job model, the detailed model, the failure flag
 * and a fetched blank application are kept in fields and written to the saved-instance bundle, so
 * a re-created fragment redraws without fetching again, and onResume restarts a details fetch that
 * a pause cancelled. Apply runs through checkReapply and then doApply, which opens the external
 * apply URL, anonymous apply, add resume or registered apply depending on the job and the user.
 * Save toggles a locally stored saved-job record, and the share actions send the job link by
 * email, SMS or a Facebook feed dialog, with the Facebook path waiting on session callbacks until
 * login and publish permission are in place.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrerix.SugarDrone.Activities.AddResume;
import com.cyrerix.SugarDrone.Activities.AnonymousApplyActivity;
import com.cyrerix.SugarDrone.Activities.RegisteredApplyActivity;
import com.cyrerix.SugarDrone.Loaders.ApplicationLoader;
import com.cyrerix.SugarDrone.Loaders.DetailedJobLoader;
import com.cyrerix.SugarDrone.Loaders.EmailJobLoader;
import com.cyrerix.SugarDrone.Loaders.ListedJobLoader;
import com.cyrerix.SugarDrone.Loaders.ListedResumeLoader;
import com.cyrerix.SugarDrone.Loaders.SavedJobLoader;
import com.cyrerix.SugarDrone.Models.BlankApplicationModel;
import com.cyrerix.SugarDrone.Models.DetailedJobModel;
import com.cyrerix.SugarDrone.Models.JobModel;
import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.Models.ListedResumeModel;
import com.cyrerix.SugarDrone.Models.ListedSavedJobModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.Service.SendViewedJobToActionStatsService;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.API;
import com.cyrerix.SugarDrone.Utils.Utility;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.WebDialog;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class JobDetailsFragment extends CBFragment {

	// ### ==============================================================================
	// ### PRIVATE
	// ### ==============================================================================
	/*
	 * OBJECTS
	 */
	private Dialog applyDialog;
	/**
	 * Built once per view in onCreateView from the email_job layout; its send button starts
	 * EmailJobAsync, and showEmailDialog prefills the sender field.
	 */
	private Dialog emailDialog;
	private Button emailDialogButton;
	private Dialog facebookLoginDialog;

	/**
	 * Blank application fetched by LoadBlankApplicationAsync after the details load; null until
	 * then or when the fetch returns nothing, and passed to the apply activities only when set.
	 */
	private BlankApplicationModel blankApplication;
	/**
	 * The job handed in through newInstance; the code treats it as either a ListedJobModel or a
	 * ListedSavedJobModel, and many branches cast to one of the two.
	 */
	private JobModel listedJobModel;
	/**
	 * Null until the details load succeeds or onActivityCreated builds one from an applied saved
	 * job; whether it is set decides between the detailed view, the failure view and a new load.
	 */
	private DetailedJobModel detailedJobModel;

	/**
	 * Kept so the lifecycle methods can cancel it, and so onResume can tell whether a load is
	 * still running.
	 */
	private LoadJobDetailsAsync loadJobDetailsAsync;
	private LoadBlankApplicationAsync loadBlankAppAsync;

	private Button applyButton;
	private Button saveButton;

	// true if loading the job details failed
	private boolean isFailed = false;

	// facebook UiLifecycleHelper object
	private UiLifecycleHelper uiLifecycleHelper;

	// facebook permissions
	private List<String> requiredFacebookPermissions = Arrays
			.asList("publish_stream");

	// facebook
	private boolean pendingRequest = false;
	/**
	 * Set when a share is requested before the session is ready; onSessionStateChanged clears it
	 * and reopens the share once the session reports opened.
	 */
	private boolean openFacebookShareDialogOnStateOpened = false;

	// ### ==============================================================================
	// ### PUBLIC
	// ### ==============================================================================

	@Override
	public void onStop() {
		// Showing dialogs are dismissed on stop but their references are kept; onDestroy drops
		// them.
		super.onStop();
		if (applyDialog != null && applyDialog.isShowing()) {
			applyDialog.dismiss();
		}
		if (facebookLoginDialog != null && facebookLoginDialog.isShowing()) {
			facebookLoginDialog.dismiss();
		}

		// cancel our async tasks
		if (loadJobDetailsAsync != null) {
			// A cancelled AsyncTask does not run onPostExecute, so no view updates arrive after
			// stop. onResume starts the details load again if it had not finished.
			loadJobDetailsAsync.cancel(true);
			loadJobDetailsAsync = null;
		}
		// Unlike the details load, this fetch is started only from
		// LoadJobDetailsAsync.onPostExecute, so cancelling it here leaves blankApplication as it
		// was.
		if (loadBlankAppAsync != null) {
			loadBlankAppAsync.cancel(true);
			loadBlankAppAsync = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The Facebook helper is told of the destroy before it is dropped; nothing after this
		// point may use uiLifecycleHelper.
		uiLifecycleHelper.onDestroy();
		uiLifecycleHelper = null;
		if (applyDialog != null && applyDialog.isShowing()) {
			applyDialog.dismiss();
			applyDialog = null;
		}
		if (facebookLoginDialog != null && facebookLoginDialog.isShowing()) {
			facebookLoginDialog.dismiss();
			facebookLoginDialog = null;
		}
		if (emailDialog != null && emailDialog.isShowing()) {
			emailDialog.dismiss();
		}
		// Clears the models and cancels any task that onStop has not already cleared.
		listedJobModel = null;
		detailedJobModel = null;
		if (loadJobDetailsAsync != null) {
			loadJobDetailsAsync.cancel(true);
			loadJobDetailsAsync = null;
		}
		blankApplication = null;
		if (loadBlankAppAsync != null) {
			loadBlankAppAsync.cancel(true);
			loadBlankAppAsync = null;
		}
	}

	/**
	 * Stores the job under the same "listedJobModel" key that onCreateView reads from the
	 * arguments when there is no saved state.
	 */
	public static JobDetailsFragment newInstance(JobModel listedJobModel) {
		JobDetailsFragment fragment = new JobDetailsFragment();

		Bundle arguments = new Bundle();
		arguments.putParcelable("listedJobModel", listedJobModel);
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The status callback sends every Facebook session change to onSessionStateChanged, the
		// same handler that ensureOpenSession registers on the requests it starts; the helper then
		// needs the lifecycle and activity-result calls that the overrides below forward to it.
		uiLifecycleHelper = new UiLifecycleHelper(getSherlockActivity(),
				new Session.StatusCallback() {

					@Override
					public void call(Session session, SessionState state,
							Exception exception) {
						onSessionStateChanged(session, state, exception);
					}
				});
		uiLifecycleHelper.onCreate(savedInstanceState);

		// we change the menu so update menu
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View jobDetailsFragmentView = inflater.inflate(
				R.layout.job_details_fragment, container, false);

		// The email dialog and its send button must exist before setupDialogClickListeners runs,
		// since that method attaches to emailDialogButton.
		emailDialog = new Dialog(getSherlockActivity());
		emailDialog.setContentView(R.layout.email_job);
		emailDialog.setTitle(this.getString(R.string.jd_email_dialog_title));
		emailDialogButton = (Button) emailDialog
				.findViewById(R.id.jd_email_send);

		// Both buttons are looked up here because the save listener setup below and the later
		// display methods use them.
		applyButton = (Button) jobDetailsFragmentView
				.findViewById(R.id.jd_button_apply);
		saveButton = (Button) jobDetailsFragmentView
				.findViewById(R.id.jd_button_save);

		// With no saved state the job comes from the arguments and the failure flag is reset;
		// otherwise all four values are restored under the keys onSaveInstanceState writes.
		if (savedInstanceState == null) {
			// get our job model
			Bundle arguments = getArguments();
			if (arguments != null) {
				listedJobModel = arguments
						.getParcelable("listedJobModel");
			}
			if (listedJobModel != null) {
				SocratesApp.log("Job DID: " + listedJobModel.getDid());
			}
			isFailed = false;
		} else {
			// get our job model from our saved state
			listedJobModel = savedInstanceState
					.getParcelable("listedJobModel");
			detailedJobModel = savedInstanceState
					.getParcelable("detailedJobModel");
			isFailed = savedInstanceState.getBoolean("isFailed");
			blankApplication = savedInstanceState
					.getParcelable("applicationModel");
		}

		// return what we have to the activity for marker update
		Intent intent = new Intent();
		// The hosting activity's result is set to RESULT_OK with the job model as soon as the view
		// is built.
		intent.putExtra("listedJobModel", listedJobModel);
		this.getSherlockActivity().setResult(Activity.RESULT_OK, intent);

		// set up our dialog click listeners
		setupDialogClickListeners();

		// set up our save button
		setupSaveButtonClickListener();

		return jobDetailsFragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// show the title and the listed fields first; whether we show a job
		// description is determined by whether detailedJobModel has been set
		displayListed();

		// if the listedjobmodel is a listedsavedjobmodel that has been applied to, we can
		// create a detailedjobmodel from the stored description and job did
		if (listedJobModel != null
				&& listedJobModel instanceof ListedSavedJobModel
				&& detailedJobModel == null) {
			// Only an applied saved job with a non-empty stored description skips the network
			// load; the model built here holds just description, company, DID and title.
			ListedSavedJobModel savedJobModel = (ListedSavedJobModel) listedJobModel;
			if (savedJobModel.getIsApplied()
					&& !Utility.isStringNullOrEmpty(savedJobModel
							.getDescription())) {
				detailedJobModel = new DetailedJobModel();
				detailedJobModel.setDescription(savedJobModel.getDescription());
				detailedJobModel.setCompanyName(savedJobModel.getCompany());
				detailedJobModel.setDid(savedJobModel.getDid());
				detailedJobModel.setTitle(savedJobModel.getTitle());
			}
		}

		// A restored or synthesized detailed model is drawn directly; otherwise a restored failure
		// or a new load decides what is shown.
		if (detailedJobModel != null) {
			displayDetailed();
		} else if (isFailed) {
			// A restored failure redraws the same state setFailed produces, without retrying the
			// load.
			getView().findViewById(R.id.jd_failure).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.jd_buttons).setVisibility(View.VISIBLE);

			// if we have failed, dont allow applies since at a few function
			// use the description
			updateSaveButton();
			getView().findViewById(R.id.jd_button_apply).setVisibility(
					View.INVISIBLE);
		} else {
			getView().findViewById(R.id.jd_loading)
					.setVisibility(View.VISIBLE);

			// if listedjobmodel is not null, we attempt to load the job details
			// asynchronously
			if (listedJobModel != null) {
				// With no job model the loading view stays visible and no load starts.
				loadJobDetailsAsync = new LoadJobDetailsAsync(this);
				loadJobDetailsAsync.execute(listedJobModel.getDid());
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so that Facebook login and permission activities started with this fragment
		// report back to the session.
		uiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones onCreateView reads back; blankApplication is saved under
		// "applicationModel".
		outState.putParcelable("listedJobModel", listedJobModel);
		outState.putParcelable("detailedJobModel", detailedJobModel);
		outState.putBoolean("isFailed", isFailed);
		outState.putParcelable("applicationModel", blankApplication);
	}

	@Override
	public void onResume() {
		super.onResume();
		uiLifecycleHelper.onResume();

		// refresh the applied state
		if (listedJobModel != null) {
			// A probe model carrying only the DID is passed to setListedJobMarkers and its applied
			// flag is read back afterwards; this can only mark the job as applied, never clear the
			// flag, and then the apply button is relabelled.
			ListedJobModel tmpmodel = new ListedJobModel();
			tmpmodel.setDid(listedJobModel.getDid());
			List<ListedJobModel> tmp = new ArrayList<ListedJobModel>();
			tmp.add(tmpmodel);
			ListedJobLoader.setListedJobMarkers(getSherlockActivity(), tmp);

			if (tmpmodel.getIsApplied()) {
				if (listedJobModel instanceof ListedJobModel) {
					((ListedJobModel) listedJobModel).setIsApplied(true);
				} else {
					((ListedSavedJobModel) listedJobModel).setIsApplied(true);
				}
			}

			updateApplyButton();
		}

		// restart the details load that onPause or onStop cancelled before it finished
		if (listedJobModel != null && detailedJobModel == null && !isFailed
				&& (loadJobDetailsAsync == null || loadJobDetailsAsync.isCancelled())) {
			// On the first resume after onActivityCreated started a load, that task is neither
			// null nor cancelled, so no second load starts.
			loadJobDetailsAsync = new LoadJobDetailsAsync(this);
			loadJobDetailsAsync.execute(listedJobModel.getDid());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		uiLifecycleHelper.onPause();
		// Cancelled but not nulled here; onStop clears the references and onResume restarts an
		// unfinished details load.
		if (loadJobDetailsAsync != null) {
			loadJobDetailsAsync.cancel(true);
		}
		if (loadBlankAppAsync != null) {
			loadBlankAppAsync.cancel(true);
		}
	}

	/**
	 * Displays the job information that ISNT in the detailed model A listed job
	 * is one from a union list NOT from the detail job call
	 */
	private void displayListed() {
		// A null model leaves the layout untouched; the title is set for any model type.
		if (listedJobModel != null) {
			((TextView) getView().findViewById(R.id.jd_title))
					.setText(listedJobModel.getTitle());
			// these are only available on listedjobs in a union list

			if (listedJobModel instanceof ListedJobModel) {
				ListedJobModel tmpModel = (ListedJobModel) listedJobModel;
				displayString(tmpModel.getCompanyName(),
						R.id.jd_company_name, R.id.jd_company_name_row);
				displayString(tmpModel.getLocation(), R.id.jd_location,
						R.id.jd_location_row);

				// The posted date uses the date format for the device's locale and settings; a
				// null date leaves the posted row as the layout set it.
				Date posted = tmpModel.getPosted();
				if (posted != null) {
					DateFormat postedFormat = android.text.format.DateFormat
							.getDateFormat(getSherlockActivity());
					String postedString = postedFormat.format(posted);
					displayString(postedString, R.id.jd_posted,
							R.id.jd_posted_row);
				}

				displayString(tmpModel.getEmploymentType(),
						R.id.jd_employment_type, R.id.jd_employment_type_row);
				displayString(tmpModel.getPay(), R.id.jd_pay, R.id.jd_pay_row);
			}
		}
	}

	/**
	 * The main display function Assign text view/visibility states and sets
	 * up the apply and save buttons
	 */
	private void displayDetailed() {
		// Returns without drawing when there is no view.
		if (getView() != null) {
			/*
			 * LOCATION We may have a location set from the listed job model.
			 * Here we are concatenating address1 and address2 to what is
			 * already there set location to actual address
			 */
			String location = "";

			String street1 = detailedJobModel.getStreet1();
			String street2 = detailedJobModel.getStreet2();

			// The location already shown by displayListed is read back from the view and placed
			// after the street lines, so displayListed must run first; e.g. street1 "S1", street2
			// null and shown "L" give "S1", a line break, then "L" after trim.
			String listedLocation = ((TextView) getView().findViewById(
					R.id.jd_location)).getText().toString();

			// same with title
			if (Utility.isStringNullOrEmpty(listedJobModel.getTitle())
					&& !Utility.isStringNullOrEmpty(detailedJobModel.getTitle())) {
				((TextView) getView().findViewById(R.id.jd_title))
						.setText(detailedJobModel.getTitle());
			}

			if (street1 != null && street1.length() > 0) {
				location += street1 + '\n';
			}
			if (street2 != null && street2.length() > 0) {
				location += street2 + '\n';
			}
			if (listedLocation != null && listedLocation.length() > 0) {
				location += listedLocation + '\n';
			}

			displayString(location.trim(), R.id.jd_location,
					R.id.jd_location_row);
			/**
			 * CATEGORIES
			 */
			String[] categories = detailedJobModel.getCategories();

			// Each category gets a ", " prefix and the first two characters are then cut, so
			// {"A","B"} gives ", A, B" and then "A, B"; the length check keeps substring off an
			// empty string.
			if (categories != null && categories.length > 0) {
				String csl = "";
				for (String category : categories) {
					csl += ", " + category;
				}
				csl = csl.substring(2);
				((TextView) getView().findViewById(R.id.jd_categories))
						.setText(csl);
				getView().findViewById(R.id.jd_categories_row).setVisibility(
						View.VISIBLE);
			}

			/**
			 * EXPERIENCE
			 */
			displayString(detailedJobModel.getExperienceRequired(),
					R.id.jd_experience_required, R.id.jd_experience_required_row);

			/**
			 * TRAVEL
			 */
			displayString(detailedJobModel.getTravelRequired(),
					R.id.jd_travel_required, R.id.jd_travel_required_row);

			/**
			 * MANAGES OTHERS
			 */
			Boolean IsManagesOthers = detailedJobModel.getIsManagesOthers();

			// The flag picks the yes or no string; unlike the text rows, this row is shown
			// whenever the chosen string is not blank.
			String isManageOthersString = this
					.getString(IsManagesOthers ? R.string.yes : R.string.no);
			displayString(isManageOthersString, R.id.jd_manages_others,
					R.id.jd_manages_others_row);

			/**
			 * RELOCATION COVERED
			 */
			Boolean IsRelocationCovered = detailedJobModel
					.getIsRelocationCovered();

			String IsRelocationCoveredString = this
					.getString(IsRelocationCovered ? R.string.jd_covered
							: R.string.jd_not_covered);
			displayString(IsRelocationCoveredString,
					R.id.jd_relocation_covered, R.id.jd_relocation_covered_row);

			/**
			 * CONTACT
			 */
			String contact = "";

			String contactName = detailedJobModel.getContactName();
			String contactPhone = detailedJobModel.getContactPhone();
			String contactFax = detailedJobModel.getContactFax();

			if (contactName != null && contactName.length() > 0) {
				contact += contactName + '\n';
			}
			// Phone and fax are kept only if they contain a character other than a space or
			// hyphen, so "- -" is skipped while "12-34" is kept; each is followed by its label
			// string.
			if (contactPhone != null && contactPhone.matches(".*[^ -].*")) {
				contact += contactPhone + ' ' + this.getString(R.string.jd_contact_phone)
						+ '\n';
			}
			if (contactFax != null && contactFax.matches(".*[^ -].*")) {
				contact += contactFax + ' ' + this.getString(R.string.jd_contact_fax) + '\n';
			}

			// trim removes the line break left after the last contact line.
			displayString(contact.trim(), R.id.jd_contact, R.id.jd_contact_row);

			/**
			 * DESCRIPTION
			 */
			displayHtml(detailedJobModel.getDescription(),
					R.id.jd_description, R.id.jd_description_block);

			/**
			 * REQUIREMENTS
			 */
			displayHtml(detailedJobModel.getRequirements(),
					R.id.jd_requirements, R.id.jd_requirements_block);

			/**
			 * APPLY SECTION
			 */
			View buttons = getView().findViewById(R.id.jd_buttons);

			// The button bar becomes visible only here or on failure, and the apply listener is
			// attached only in this method, so doApply can only be reached after detailedJobModel
			// is set.
			buttons.setVisibility(View.VISIBLE);
			this.updateApplyButton();

			applyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SocratesApp.log("Job Details - Clicked Apply");
					checkReapply();
				}
			});

			this.updateSaveButton();

		}
	}

	private void setupSaveButtonClickListener() {
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The in-memory flag is toggled first and its new value picks the branch: a
				// ListedJobModel flips isSaved, a ListedSavedJobModel flips isDelete and counts as
				// saved when not deleted; any other model takes the unsave branch.
				boolean isSaved = false;

				if (listedJobModel instanceof ListedJobModel) {
					((ListedJobModel) listedJobModel)
							.setIsSaved(!((ListedJobModel) listedJobModel)
									.getIsSaved());
					isSaved = ((ListedJobModel) listedJobModel).getIsSaved();
				} else {
					if (listedJobModel instanceof ListedSavedJobModel) {
						((ListedSavedJobModel) listedJobModel)
								.setIsDelete(!((ListedSavedJobModel) listedJobModel)
										.getIsDelete());
						isSaved = !((ListedSavedJobModel) listedJobModel)
								.getIsDelete() ? true : false;
					}
				}

				if (isSaved) {
					SocratesApp.logFlurry("Job Details - Clicked Save");
					// A fresh local record with isLocal set and the applied date at Date(0) is
					// inserted or updated, then syncSavedJobs runs for this DID; the unsave branch
					// instead marks the record deleted locally and does not call the sync.
					ListedSavedJobModel savedModel = new ListedSavedJobModel();
					savedModel.setDid(listedJobModel.getDid());
					savedModel.setCreated(new Date());
					savedModel.setIsLocal(true);
					savedModel.setIsDelete(false);
					savedModel.setIsApplied(false);
					savedModel.setTitle(listedJobModel.getTitle());
					savedModel.setApplied(new Date(0));

					SavedJobLoader
							.insertUpdateLocal(getSherlockActivity(),
									savedModel);

					Toast toast = Toast.makeText(getSherlockActivity(),
							R.string.jd_toast_saved, Toast.LENGTH_SHORT);
					toast.show();

					Utility.syncSavedJobs(getSherlockActivity(),
							listedJobModel.getDid());

				} else {
					SocratesApp.logFlurry("Job Details - Clicked Unsave");
					ListedSavedJobModel savedModel = new ListedSavedJobModel();
					savedModel.setDid(listedJobModel.getDid());
					savedModel.setCreated(new Date());
					savedModel.setIsLocal(true);
					savedModel.setIsDelete(true);
					savedModel.setIsApplied(false);
					savedModel.setTitle(listedJobModel.getTitle());
					savedModel.setApplied(new Date(0));

					SavedJobLoader.markDeleteLocal(getSherlockActivity(),
							savedModel);

					Toast toast = Toast.makeText(getSherlockActivity(),
							R.string.jd_toast_unsaved, Toast.LENGTH_SHORT);
					toast.show();
				}

				// Relabels the button from the model flags that were just toggled.
				updateSaveButton();

			}
		});
	}

	private void setupDialogClickListeners() {
		emailDialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String fromEmail = ((EditText) emailDialog
						.findViewById(R.id.jd_email_from)).getText().toString();
				String toName = ((EditText) emailDialog
						.findViewById(R.id.jd_email_name)).getText()
						.toString();
				String toEmail = ((EditText) emailDialog
						.findViewById(R.id.jd_email_to)).getText().toString();

				// All three fields must be non-empty; otherwise the dialog's error text is shown
				// and the dialog stays open.
				if (fromEmail == null || fromEmail.length() == 0
						|| toName == null || toName.length() == 0
						|| toEmail == null || toEmail.length() == 0) {
					emailDialog.findViewById(R.id.jd_email_failure)
							.setVisibility(View.VISIBLE);
					SocratesApp.logFlurry("Job Details - Email Input Error");
				} else {
					((EditText) emailDialog.findViewById(R.id.jd_email_from))
							.setText("");
					((EditText) emailDialog.findViewById(R.id.jd_email_name))
							.setText("");
					((EditText) emailDialog.findViewById(R.id.jd_email_to))
							.setText("");
					// The values were already copied into strings, so clearing the fields before
					// dismissing does not change what is sent.
					emailDialog.dismiss();
					// The task holds the fragment weakly and reads listedJobModel on its
					// background thread.
					EmailJobAsync asyncTask = new EmailJobAsync(
							JobDetailsFragment.this);
					asyncTask.execute(fromEmail, toName, toEmail);

					SocratesApp.logFlurry("Job Details - Email Submitted");
				}
			}
		});

	}

	/**
	 * Returns the text we show while we are sharing to social media
	 */
	private String getShareText() {
		return "";
	}

	// appends an ip path to the job url
	private String getJobUrlForSharing(String iPath) {
		// The job_details_page string is formatted with the DID and site id, then the ipath tag is
		// added as a new query or an extra parameter; e.g. a formatted URL already holding "?x=1"
		// gets "&ipath=" plus the tag.
		String url = String.format(getString(R.string.job_details_page),
				listedJobModel.getDid(), SocratesApp.getSiteId());
		if (url.contains("?")) {
			url += "&ipath=" + iPath;
		} else {
			url += "?ipath=" + iPath;
		}
		return url;
	}

	private String getJobDescriptionForSharing() {
		String description;
		// Prefers the detailed description cut to 180 characters plus "...", so a 200-character
		// description becomes 183; otherwise a non-empty teaser of a ListedJobModel is used, and
		// otherwise the title.
		if (detailedJobModel != null) {
			description = detailedJobModel.getDescription();
			if (description.length() > 180) {
				description = description.substring(0, 180) + "...";
			}
		} else if (listedJobModel instanceof ListedJobModel
				&& !Utility.isStringNullOrEmpty(((ListedJobModel) listedJobModel).getTeaser())) {
			description = ((ListedJobModel) listedJobModel).getTeaser();
		} else {
			description = listedJobModel.getTitle();
		}
		return description;
	}

	public void showEmailDialog() {
		// pre fill in our email address
		// get and set our user email
		if (SocratesApp.checkAndLoadUser(getSherlockActivity())) {
			// Runs only when checkAndLoadUser returns true, and fills the sender field from
			// SocratesApp.USER.
			View view = emailDialog.findViewById(R.id.jd_email_from);
			if (view != null && view instanceof EditText) {
				((EditText) view).setText(SocratesApp.USER.getEmail());
			}
		}
		emailDialog.show();
	}

	/**
	 * Shows an SMS dialog with the job link in it
	 */
	public void showSMSDialog() {
		String smsText = getShareText() + " " + getJobUrlForSharing("ANSMS");
		// Opens whatever handles an "sms:" URI with no recipient, with the text in the "sms_body"
		// extra; the link carries its own ipath tag.
		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		smsIntent.setData(Uri.parse("sms:"));
		smsIntent.putExtra("sms_body", smsText);
		startActivity(smsIntent);
	}

	/**
	 * Called when Facebook session state is changed
	 */
	private void onSessionStateChanged(Session session, SessionState state,
			Exception exception) {
		// session has callback, so pendingRequest should always be false
		pendingRequest = false;

		// A share waiting from showFacebookShareDialog is replayed once the session opens; the
		// flag is cleared first so the replay starts from a clean state.
		if (state.isOpened()) {
			SocratesApp.logFlurry("Job Details - Facebook Login");
			if (openFacebookShareDialogOnStateOpened) {
				openFacebookShareDialogOnStateOpened = false;
				showFacebookShareDialog();
			}
		} else if (state.isClosed()) {
			SocratesApp.logFlurry("Job Details - Facebook Logout");
		}

	}

	/**
	 * Checks if we have permissions and prompts otherwise tries to log in if
	 * pendingRequest is false
	 * 
	 * @return True if we have permissions
	 */
	private boolean ensureOpenSession() {
		boolean result = false;

		// While an earlier request is outstanding, nothing is started and false is returned;
		// onSessionStateChanged clears pendingRequest on the next state change.
		if (!pendingRequest) {
			Session currentSession = Session.getActiveSession();

			if (currentSession == null || !currentSession.isOpened()) {
				// A missing or closed session is opened anew with the login UI allowed; a session
				// in any other not-open state is opened for publishing with the required
				// permissions, friends audience and single sign-on with fallback.
				if (currentSession == null
						|| currentSession.getState().isClosed()) {
					Session.openActiveSession(getSherlockActivity(), this,
							true, new Session.StatusCallback() {

								@Override
								public void call(Session session,
										SessionState state, Exception exception) {
									onSessionStateChanged(session, state,
											exception);
								}
							});
					pendingRequest = true;
				} else {
					Session.OpenRequest openRequest = new Session.OpenRequest(
							this).setCallback(new Session.StatusCallback() {

						@Override
						public void call(Session session, SessionState state,
								Exception exception) {
							onSessionStateChanged(session, state, exception);
						}
					});

					if (openRequest != null) {
						openRequest
								.setDefaultAudience(SessionDefaultAudience.FRIENDS);
						openRequest
								.setPermissions(requiredFacebookPermissions);
						openRequest
								.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
						currentSession.openForPublish(openRequest);
					}
				}
				pendingRequest = true;
			} else {
				// Session is opened - check if we have permission
				try {
					List<String> grantedPermissions = currentSession
							.getPermissions();
					// For an open session the required list is checked against the granted one,
					// and a missing permission starts a publish-permission request instead of
					// returning true.
					if (!isSubsetOf(requiredFacebookPermissions,
							grantedPermissions)) {
						// request new permissions
						Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
								this, requiredFacebookPermissions);
						currentSession
								.requestNewPublishPermissions(newPermissionsRequest);
						pendingRequest = true;
					} else {
						// Session is open and have permissions!
						result = true;
					}
				} catch (UnsupportedOperationException e) {
					// if this is thrown, it means we are not logged in
					// we can't re-request permission while logged out or on a
					// pending request
				}
			}
		}

		return result;
	}

	/**
	 * Shows facebook share dialog
	 */
	public void showFacebookShareDialog() {
		// When ensureOpenSession returns false, the flag makes onSessionStateChanged call this
		// method again once the session opens, and that second call checks permissions again.
		if (ensureOpenSession()) {
			String caption = this.getString(R.string.facebook_share_caption);
			String description = getJobDescriptionForSharing();
			String cblogo = getString(R.string.cblogo);
			
			// Posts with an empty name, the caption string, the shared description, the link
			// tagged for Facebook and the logo string as the picture.
			sendFacebookLink("", caption, description,
					getJobUrlForSharing("ANFB"), cblogo);
		} else {
			openFacebookShareDialogOnStateOpened = true;
		}
	}

	private void sendFacebookLink(String name, String caption,
			String description, String link, String cblogo) {
		// Both toasts are created up front from the activity, so the completion listener only has
		// to show one.
		final Toast facebookSuccessToast = Toast.makeText(
				getSherlockActivity(), R.string.jd_facebook_post_success,
				Toast.LENGTH_SHORT);
		final Toast facebookErrorToast = Toast.makeText(getSherlockActivity(),
				R.string.facebook_share_error, Toast.LENGTH_SHORT);

		Session session = Session.getActiveSession();
		Bundle postParams = new Bundle();
		postParams.putString("name", name);
		postParams.putString("caption", caption);
		postParams.putString("description", description);
		postParams.putString("link", link);
		postParams.putString("picture", cblogo);

		WebDialog feedDialog = new WebDialog.FeedDialogBuilder(
				getSherlockActivity(), session, postParams)
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values,
							FacebookException error) {
						// A null error with a post_id is success; a null error without one and a
						// FacebookOperationCanceledException are both logged as cancels; any other
						// error shows the error toast.
						if (error == null) {
							// When the story is posted, echo the success
							// and the post Id.
							final String postId = values.getString("post_id");
							if (postId != null) {
								SocratesApp
										.logFlurry("Job Details - Facebook Success");
								facebookSuccessToast.show();
							} else {
								// User clicked the Cancel button
								SocratesApp
										.logFlurry("Job Details - Facebook Cancelled");
							}
						} else if (error instanceof FacebookOperationCanceledException) {
							// User clicked the "x" button
							SocratesApp
									.logFlurry("Job Details - Facebook Cancelled");
						} else {
							// Generic, ex: network error
							SocratesApp
									.logFlurry("Job Details - Facebook Error");
							facebookErrorToast.show();
						}
					}

				})

				.build();
		feedDialog.show();
	}

	/**
	 * Helper function to check that all elements of subset exist in superlist
	 * 
	 * @param subset
	 * @param superlist
	 * @return whether or not all elements of subset exist in superlist
	 */
	private boolean isSubsetOf(List<String> subset, List<String> superlist) {
		// An empty subset returns true; each check is a linear contains on the superlist.
		for (String string : subset) {
			if (!superlist.contains(string)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * This is called after the apply button is pressed. If the job was already
	 * applied to, shows a dialog that asks whether to apply again. Calls
	 * doApply if we are valid
	 */
	private void checkReapply() {
		boolean isApplied = false;
		// Only the two job model types carry an applied flag; any other type is treated as not
		// applied.
		if (listedJobModel instanceof ListedJobModel) {
			isApplied = ((ListedJobModel) listedJobModel).getIsApplied();
		} else {
			if (listedJobModel instanceof ListedSavedJobModel) {
				isApplied = ((ListedSavedJobModel) listedJobModel)
						.getIsApplied();
			}
		}

		// An applied job asks for confirmation: Yes runs doApply, and No only cancels the dialog.
		if (isApplied) {
			SocratesApp.logFlurry("Job Details - Apply Show Already Applied");
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getSherlockActivity());
			builder.setMessage(getString(R.string.jd_apply_already));
			builder.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SocratesApp
									.logFlurry("Job Details - Apply Proceeded Already Applied");
							doApply();
						}
					});
			builder.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SocratesApp
									.logFlurry("Job Details - Apply Stopped Already Applied");
							dialog.cancel();
						}
					});
			builder.create().show();
		} else {
			doApply();
		}
	}

	/**
	 * Called after checkReapply would allow user to reapply to the job Does the
	 * following: 1) if the job is external it will popup a dialog with the
	 * external link 2) if not registered it will show anonymous apply 3) if
	 * there are no resumes it blocks and asks to create one 4) otherwise it
	 * will show registered apply
	 */
	private void doApply() {
		boolean hasScreener;
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getSherlockActivity());

		// External jobs ask before leaving the app; the rest go to anonymous or registered apply.
		if (detailedJobModel.getIsExternalApply()) {
			builder.setMessage(getString(R.string.jd_apply_external));
			builder.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SocratesApp
									.logFlurry("Job Details - Apply Proceeded Is External");

							// Before the external site opens, the job is recorded as applied
							// locally: a listed job gets a new saved record with created and
							// applied dates of now, while a saved job is updated in place and
							// marked local.
							if (listedJobModel instanceof ListedJobModel) {
								((ListedJobModel) listedJobModel)
										.setIsApplied(true);

								ListedSavedJobModel savedModel = new ListedSavedJobModel();
								savedModel.setDid(listedJobModel.getDid());
								savedModel.setTitle(listedJobModel.getTitle());
								savedModel.setCreated(new Date());
								savedModel.setApplied(new Date());
								savedModel.setIsApplied(true);
								savedModel.setIsDelete(false);
								savedModel.setIsLocal(true);

								SavedJobLoader.insertUpdateLocal(
										getSherlockActivity(), savedModel);
							} else {
								((ListedSavedJobModel) listedJobModel)
										.setIsApplied(true);
								((ListedSavedJobModel) listedJobModel)
										.setApplied(new Date());
								((ListedSavedJobModel) listedJobModel)
										.setIsLocal(true);

								SavedJobLoader.updateLocal(
										getSherlockActivity(),
										((ListedSavedJobModel) listedJobModel));
							}
							updateApplyButton();

							// If the apply URL contains "jobboard.example" and a user email is
							// known, it is replaced by the external_apply_url string with Job_DID,
							// SiteID and ApplicantEmail appended; otherwise, when the device host
							// site is not "us" in any letter case, "&lhs=US" is removed.
							String applyURL = detailedJobModel.getApplyUrl();
							if (applyURL.contains("jobboard.example")
									&& SocratesApp.USER != null
									&& !Utility.isStringNullOrEmpty(SocratesApp.USER.getEmail())) {
								applyURL = getString(R.string.external_apply_url);
								applyURL = API.appendQueryString(applyURL,
										"Job_DID", detailedJobModel.getDid());
								applyURL = API.appendQueryString(applyURL,
										"SiteID", SocratesApp.getSiteId());
								applyURL = API.appendQueryString(applyURL,
										"ApplicantEmail",
										SocratesApp.USER.getEmail());
							} else if (!Utility.getDeviceHostSite()
									.toLowerCase().equals("us")) {
								applyURL = applyURL.replace("&lhs=US", "");
							}
							// The URL opens with ACTION_VIEW only after the local applied record
							// is written.
							Uri uri = Uri.parse(applyURL);
							Intent viewIntent = new Intent(Intent.ACTION_VIEW,
									uri);
							startActivity(viewIntent);
						}
					});
			builder.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SocratesApp
									.logFlurry("Job Details - Apply Stopped Is External");
							dialog.cancel();
						}
					});
			builder.create().show();
		} else {

			// if we are not a registered user, just show anonymous apply
			if (!SocratesApp.checkAndLoadUser(getSherlockActivity())) {
				// Without a loaded user, the anonymous apply screen gets the job and, if it was
				// already fetched, the blank application.
				SocratesApp.logFlurry("Job Details - Show Anonymous Apply");
				Intent intent = new Intent(getSherlockActivity(),
						AnonymousApplyActivity.class);
				intent.putExtra("listedJobModel", listedJobModel);
				if (blankApplication != null) {
					intent.putExtra("blankApplication", blankApplication);
				}
				startActivityForResult(intent, 0);

			} else {
				// Get resumes
				List<ListedResumeModel> resumes = ListedResumeLoader
						.select(getSherlockActivity());

				// if the user has no resumes block the user and offer to
				// add a resume
				if (resumes.size() == 0) {
					// An empty resume list blocks registered apply and offers AddResume, with a
					// flag asking it to go back to the previous screen after upload.
					SocratesApp.logFlurry("Job Details - Apply Show No Resumes");
					builder.setMessage(getString(R.string.jd_apply_no_resume));
					builder.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									SocratesApp
											.logFlurry("Job Details - Clicked Add Resume");
									Intent addResume = new Intent(
											getSherlockActivity(),
											AddResume.class);
									addResume
											.putExtra(
													"shouldGoBackToPreviousActivityAfterUpload",
													true);
									startActivity(addResume);
								}
							});
					builder.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					builder.create().show();
				}
				// show them registered apply otherwise
				else {
					// hasScreener is true for a screener job, for any saved job, or for a listed
					// job whose apply requirements name a user-info, review, screener or external
					// step.
					hasScreener = detailedJobModel.getIsScreener()
							|| needsToLoadBlankApplication(listedJobModel);
					if (hasScreener) {
						SocratesApp
								.logFlurry("Job Details - Show Registered Screener Apply");
					} else {
						SocratesApp
								.logFlurry("Job Details - Show Registered Apply");
					}
					Intent intent = new Intent(getSherlockActivity(),
							RegisteredApplyActivity.class);
					intent.putExtra("listedJobModel", listedJobModel);
					intent.putExtra("hasScreener", hasScreener);
					if (detailedJobModel != null) {
						intent.putExtra("jobDescription",
								detailedJobModel.getDescription());
					}
					if (blankApplication != null) {
						intent.putExtra("blankApplication", blankApplication);
					}
					startActivityForResult(intent, 0);
				}
			}
		}
	}

	private boolean needsToLoadBlankApplication(JobModel job) {
		// Anything that is not a ListedJobModel returns true before a cast is reached, so the
		// casts in the later terms only see ListedJobModel instances; otherwise any of the four
		// requirement strings makes it true.
		return !(job instanceof ListedJobModel)
				|| Utility.arrayContainsString(
						((ListedJobModel) job).getApplyRequirements(),
						"requireuserinfo")
				|| Utility.arrayContainsString(
						((ListedJobModel) job).getApplyRequirements(),
						"hasaoreview")
				|| Utility.arrayContainsString(
						((ListedJobModel) job).getApplyRequirements(),
						"hasscreener")
				|| Utility.arrayContainsString(
						((ListedJobModel) job).getApplyRequirements(),
						"isexternal");
	}

	/**
	 * Helper function: takes in a value and id of a textview and container
	 * view. Sets the text and sets the container to visible
	 * 
	 * @param value
	 * @param valueId
	 * @param containerId
	 */
	private void displayString(String value, int valueId, int containerId) {
		// Null, empty or whitespace-only values do nothing, leaving the container with the
		// visibility the layout gave it.
		if (value != null && value.trim().length() > 0) {
			((TextView) getView().findViewById(valueId)).setText(value);
			getView().findViewById(containerId).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Helper function: htmls the view First it will put html/body style="margin
	 * 0px" tags around the html text
	 * 
	 * @param value
	 * @param valueId
	 * @param containerId
	 */
	private void displayHtml(String value, int valueId, int containerId) {
		if (value != null && value.trim().length() > 0) {
			// The body margin is set to zero before Html.fromHtml turns the markup into styled
			// text, and LinkMovementMethod makes the links in it respond to taps.
			String s = "<html><body style=\"margin: 0px;\">" + value
					+ "</body></html>";
			TextView textView = ((TextView) getView().findViewById(valueId));
			textView.setText(Html.fromHtml(s));
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			getView().findViewById(containerId).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * This function initializes the apply button For applied listed jobs it
	 * will say reapply, for applied saved jobs it is hidden Else it will say
	 * apply
	 */
	private void updateApplyButton() {
		boolean isApplied = false;
		boolean isSavedJob = false;
		// Any model that is not a ListedJobModel is read as a ListedSavedJobModel here.
		if (listedJobModel instanceof ListedJobModel) {
			isApplied = ((ListedJobModel) listedJobModel).getIsApplied();
		} else {
			isApplied = ((ListedSavedJobModel) listedJobModel).getIsApplied();
			isSavedJob = true;
		}

		// An applied saved job hides the button, an applied listed job gets the reapply label, and
		// an unapplied job gets the apply label; nothing here makes a hidden button visible again.
		if (isApplied) {
			if (isSavedJob) {
				applyButton.setVisibility(View.INVISIBLE);
			} else {
				applyButton.setText(R.string.jd_button_reapply);
			}
		} else {
			applyButton.setText(R.string.jd_button_apply);
		}
	}

	/**
	 * This function initializes the save button which is either save or unsave
	 * Long winded in getting the save state for ListedSavedJobModel
	 */
	private void updateSaveButton() {

		// Made visible first because the failure path calls this method too, before any details
		// have been drawn.
		saveButton.setVisibility(View.VISIBLE);

		boolean isSaved;
		// Saved means isSaved for a listed job, or not marked deleted for a saved job; the label
		// then offers the opposite action.
		if (listedJobModel instanceof ListedJobModel) {
			isSaved = ((ListedJobModel) listedJobModel).getIsSaved();
		} else {
			isSaved = !((ListedSavedJobModel) listedJobModel).getIsDelete() ? true
					: false;
		}

		if (isSaved) {
			saveButton.setText(R.string.jd_button_unsave);
		} else {
			saveButton.setText(R.string.jd_button_save);
		}
	}

	private void setBlankApplication(BlankApplicationModel model) {
		blankApplication = model;
	}

	private void setDetailedJobModel(DetailedJobModel model) {
		// Draws immediately; displayDetailed itself returns when there is no view.
		detailedJobModel = model;
		displayDetailed();
	}

	private void setViewed() {

		// Only a ListedJobModel has a viewed flag; the viewed record is written through
		// ListedJobLoader only while an activity is attached.
		if (listedJobModel != null && listedJobModel instanceof ListedJobModel) {
			((ListedJobModel) listedJobModel).setIsViewed(true);
		}

		if (getSherlockActivity() != null) {
			ListedJobLoader.insertViewed(getSherlockActivity(),
					listedJobModel.getDid());
		}
	}

	private void setFailed() {
		// The flag is set even without a view, so it is saved, and a re-created fragment shows the
		// failure instead of loading again.
		isFailed = true;
		if (getView() != null) {
			getView().findViewById(R.id.jd_failure).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.jd_buttons).setVisibility(View.VISIBLE);

			// if we have failed, dont allow applies since at a few function
			// use the description
			updateSaveButton();
			getView().findViewById(R.id.jd_button_apply).setVisibility(
					View.INVISIBLE);
		}
	}

	public void setLoaded() {
		// Hides the loading view after either outcome of the details load.
		if (getView() != null) {
			getView().findViewById(R.id.jd_loading).setVisibility(View.GONE);
		}
	}

	public void loadBlankApplication() {
		// load the blank application if we are not registered or the job has
		// a screener
		if (getSherlockActivity() != null
				&& (!SocratesApp.checkAndLoadUser(getSherlockActivity()) ||
						(detailedJobModel != null && detailedJobModel
								.getIsScreener()))) {
			// Fetches only while attached, and only for a user who is not loaded or for a job
			// whose detailed model marks a screener; the DID comes from listedJobModel.
			loadBlankAppAsync = new LoadBlankApplicationAsync(this);
			loadBlankAppAsync.execute(listedJobModel.getDid());
		}
	}

	// ### ==============================================================================
	// ### INNER CLASS
	// ### ==============================================================================
	private static class LoadBlankApplicationAsync extends
			AsyncTask<String, Void, BlankApplicationModel> {

		/**
		 * Held weakly so a pending fetch does not keep a finished fragment alive.
		 */
		private WeakReference<JobDetailsFragment> caller;

		public LoadBlankApplicationAsync(JobDetailsFragment fragment) {
			caller = new WeakReference<JobDetailsFragment>(fragment);
		}

		@Override
		protected BlankApplicationModel doInBackground(String... params) {
			String jobDID = params[0];
			BlankApplicationModel model = null;

			// A null or empty DID skips the request and delivers null.
			if (!Utility.isStringNullOrEmpty(jobDID)) {
				model = ApplicationLoader.getBlankApplication(jobDID);
			}

			return model;
		}

		@Override
		protected void onPostExecute(BlankApplicationModel model) {
			JobDetailsFragment fragment = caller.get();
			// The result is stored even when null, replacing any earlier value.
			if (fragment != null) {
				fragment.setBlankApplication(model);
			}
		}
	}

	private static class EmailJobAsync extends AsyncTask<String, Void, Boolean> {
		private WeakReference<JobDetailsFragment> caller;

		public EmailJobAsync(JobDetailsFragment fragment) {
			caller = new WeakReference<JobDetailsFragment>(fragment);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The fragment and its job model are read on the background thread; if either is
			// missing, the activity is detached, or there are fewer than three parameters, the
			// result is false and nothing is sent.
			JobDetailsFragment fragment = caller.get();
			Boolean result;
			if (fragment != null && fragment.getSherlockActivity() != null
					&& fragment.listedJobModel != null) {
	            result = false;
	            if (params.length >= 3) {
	            	String from = params[0];
	            	String toName = params[1];
	            	String toEmail = params[2];
	            	result = EmailJobLoader.emailJob(from, toName, toEmail, fragment.listedJobModel);
	            }
			} else {
				result = false;
			}
			
					
			return result;
		}

		@Override
		protected void onProgressUpdate(Void... params) {
		}

		@Override
		protected void onPostExecute(Boolean param) {
			JobDetailsFragment fragment = caller.get();
			// A collected or detached fragment gets no toast.
			if (fragment == null
					|| fragment.getSherlockActivity() == null) {
				return;
			}
			
			if (param) {
				SocratesApp.logFlurry("Job Details - Email Success");
				Toast toast = Toast.makeText(fragment
						.getSherlockActivity(),
						R.string.jd_email_sent_success, Toast.LENGTH_SHORT);
				toast.show();
			} else {
				SocratesApp.logFlurry("Job Details - Email Failure");
				Toast toast = Toast.makeText(fragment
						.getSherlockActivity(), R.string.jd_email_sent_fail,
						Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	/*
	 * INNER CLASS
	 */
	private static class LoadJobDetailsAsync extends
			AsyncTask<String, Void, DetailedJobModel> {

		private WeakReference<JobDetailsFragment> caller;

		public LoadJobDetailsAsync(JobDetailsFragment fragment) {
			caller = new WeakReference<JobDetailsFragment>(fragment);
		}

		@Override
		protected DetailedJobModel doInBackground(String... params) {
			// load the job details for the DID we passed to this
			return DetailedJobLoader.load(params[0]);
		}

		@Override
		protected void onProgressUpdate(Void... params) {
		}

		@Override
		protected void onPostExecute(DetailedJobModel param) {
			JobDetailsFragment fragment = caller.get();
			// A collected or detached fragment gets no update.
			if (fragment == null || fragment.getSherlockActivity() == null) {
				return;
			}

			// A null result from the loader counts as a failure.
			if (param != null) {
				SocratesApp.logFlurry("Job Details - Full Details Loaded Success");
				fragment.setDetailedJobModel(param);
				// On success the details are drawn, the job is marked viewed, and
				// SendViewedJobToActionStatsService starts with the detailed model and the type
				// "job_view".
				fragment.setViewed();
				
		        // send jobview to api
		        Intent sendJobToActionStatsIntent = new Intent(fragment.getSherlockActivity(),
		        		SendViewedJobToActionStatsService.class);
		        sendJobToActionStatsIntent.putExtra("jobModel", param);
		        sendJobToActionStatsIntent.putExtra("type", "job_view");
		        fragment.getSherlockActivity().startService(sendJobToActionStatsIntent);
			} else {
				SocratesApp.logFlurry("Job Details - Full Details Loaded Failure");
				fragment.setFailed();
			}
			// Both outcomes hide the loading view and then try the blank-application fetch, so
			// that fetch runs after detailedJobModel is settled and can check its screener flag.
			fragment.setLoaded();

			fragment.loadBlankApplication();
		}
	}
}
