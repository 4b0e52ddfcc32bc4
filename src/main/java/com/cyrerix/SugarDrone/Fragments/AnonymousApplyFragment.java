/*
 * Shows the application form for one job, fetching a blank form in the background when none was
 * supplied, then validates and sends the filled form and reacts to the outcome. Three AsyncTask
 * subclasses hold weak references to the fragment and hand their results back on the UI thread
 * through private methods, which switch between the loading, failure, not-accepting and form
 * views. The form, failure flag and recommendation list are saved in onSaveInstanceState and read
 * back in onCreateView, so a recreated fragment skips loads already done. onPause and onStop
 * cancel running loads and onResume starts them again. After a completed send the fragment either
 * opens QuickApplyActivity or shows a success dialog, then closes itself.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyrerix.SugarDrone.Activities.QuickApplyActivity;
import com.cyrerix.SugarDrone.Components.Forms.CBFormFragment;
import com.cyrerix.SugarDrone.Loaders.ApplicationLoader;
import com.cyrerix.SugarDrone.Loaders.ApplicationLoader.ApplicationStatus;
import com.cyrerix.SugarDrone.Loaders.ListedJobLoader;
import com.cyrerix.SugarDrone.Loaders.RecommendJobLoader;
import com.cyrerix.SugarDrone.Loaders.SavedJobLoader;
import com.cyrerix.SugarDrone.Models.BlankApplicationModel;
import com.cyrerix.SugarDrone.Models.JobModel;
import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.Models.RequestApplicationModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AnonymousApplyFragment extends CBFormFragment {

    /**
     * The form being shown; null until it comes from the arguments or from LoadApplicationAsync,
     * and onActivityCreated takes null as the signal to fetch it.
     */
    private BlankApplicationModel application;
    /**
     * Set when the blank form could not be loaded; it is saved with the instance state, so a
     * recreated fragment shows the failure view instead of loading again.
     */
    private boolean isFailed;
    private LoadApplicationAsync loadApplicationAsync;
    private ApplyAsync applyAsync;
    private ProgressDialog applyProgressDialog;
    private JobModel jobModel;
    /**
     * Recommended jobs from LoadRecommendationAsync; null until that task finishes, and it can
     * still be null afterwards if the loader returned null.
     */
    private ArrayList<ListedJobModel> recommendations;
    private LoadRecommendationAsync recommendationAsync;
    /**
     * True from the start of a recommendation load; the task's completion never clears it, so only
     * onStop resets it.
     */
    private boolean isInProgressLoading = false;
    /**
     * Set only when a recommendation load finishes; onApplicationSent uses it to tell "not loaded
     * yet" apart from "loaded but nothing to show".
     */
    private boolean isRecommendationFinishLoading = false;
    /**
     * Built on the first failed validation and reused afterwards, so its button handlers keep the
     * button captured on that first click.
     */
    private AlertDialog incompleteDialog = null;

    @Override
    public void onStop() {
        super.onStop();
        // The send is left running so its result still reaches onApplicationSent while the
        // fragment is stopped; it is only cancelled in onDestroy.
        if(loadApplicationAsync != null && loadApplicationAsync.getStatus() == AsyncTask.Status.RUNNING) {
            // Loads still running are interrupted outright; their results are dropped because
            // onPostExecute is not called after cancel, and onResume starts them again.
            loadApplicationAsync.cancel(true);
        }

        if(applyProgressDialog != null && applyProgressDialog.isShowing()) {
            applyProgressDialog.dismiss();
        }

        if(recommendationAsync != null && recommendationAsync.getStatus() == AsyncTask.Status.RUNNING) {
            recommendationAsync.cancel(true);
            // No load is in progress any more, so onResume or a restored fragment loads again.
            isInProgressLoading = false;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        application = null;
        applyProgressDialog = null;
        jobModel = null;
        if(applyAsync != null){
            // cancel(false) does not interrupt a send already under way, but onPostExecute is then
            // skipped, so onApplicationSent never runs on a destroyed fragment; the two load tasks
            // are interrupted instead.
            applyAsync.cancel(false);
        }
        if(loadApplicationAsync != null){
            loadApplicationAsync.cancel(true);
        }
        if(recommendationAsync != null){
            recommendationAsync.cancel(true);
        }

        recommendations = null;
    }

    /**
     * Packs the job and an optional blank form into the arguments that onCreateView reads when
     * there is no saved state. The job must not be null, since its DID drives every load; a null
     * form makes the fragment fetch one.
     */
    public static AnonymousApplyFragment newInstance(JobModel job, BlankApplicationModel application) {

        AnonymousApplyFragment fragment = new AnonymousApplyFragment();
        Bundle args = new Bundle();
        args.putParcelable("listedJobModel", job);
        args.putParcelable("blankApplication", application);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.application_fragment, container, false);

        // A fresh fragment reads its arguments, while a recreated one reads the keys written by
        // onSaveInstanceState; the form is stored under "application" there but under
        // "blankApplication" in the arguments.
        if(savedInstanceState == null) {
            isFailed = false;
            jobModel = this.getArguments().getParcelable("listedJobModel");
            application = this.getArguments().getParcelable("blankApplication");
        }else{
            jobModel = savedInstanceState.getParcelable("listedJobModel");
            application = savedInstanceState.getParcelable("application");
            isFailed = savedInstanceState.getBoolean("isFailed");
            recommendations = savedInstanceState.getParcelableArrayList("recommendations");
            isInProgressLoading = savedInstanceState.getBoolean("isInProgressLoading");
            isRecommendationFinishLoading = savedInstanceState.getBoolean("isRecommendationFinishLoading");
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Picks one of four states in order: a form with a job DID is shown, a form without one
        // means no online applying, a saved failure is shown again, and otherwise the form is
        // fetched by the job's DID.
        if(application != null) {
            if(Utility.isStringNullOrEmpty(application.getJobDID())){
                /*
                 *this job does not accept online application
                 */
                displayNotAcceptOnlineApplication();
            } else {
                displayApplication();
                // The flag keeps a second recommendation load from starting while one runs or after
                // one has ended, including across a restore. onStop clears it when it cancels one.
                if (recommendations == null && !isInProgressLoading) {
                    isInProgressLoading = true;
                    recommendationAsync = new LoadRecommendationAsync(this);
                    // Recommendations are fetched by the listed job's DID, not by the form's job
                    // DID checked above.
                    recommendationAsync.execute(jobModel.getDid());
                }
            }
        }else if(isFailed) {
            displayFailure();
        }else{
            displayLoading();
            loadApplicationAsync = new LoadApplicationAsync(this);
            loadApplicationAsync.execute(jobModel.getDid());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onCreateView; a null recommendation list is saved
        // and restored as null.
        outState.putParcelable("listedJobModel", jobModel);
        outState.putParcelable("application", application);
        outState.putBoolean("isFailed", isFailed);
        outState.putParcelableArrayList("recommendations", recommendations);
        outState.putBoolean("isInProgressLoading", isInProgressLoading);
        outState.putBoolean("isRecommendationFinishLoading", isRecommendationFinishLoading);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled load never reaches setApplicationModel; onResume starts it again.
        if(loadApplicationAsync != null && loadApplicationAsync.getStatus() == AsyncTask.Status.RUNNING) {
            loadApplicationAsync.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads cancelled by onPause or onStop before they finished start again.
        if(loadApplicationAsync != null && loadApplicationAsync.isCancelled()) {
            loadApplicationAsync = new LoadApplicationAsync(this);
            loadApplicationAsync.execute(jobModel.getDid());
        }
        // A non-null task with the flag false can only be a load cancelled by onStop, because a
        // load that finished leaves the flag true.
        if(recommendationAsync != null && !isInProgressLoading) {
            isInProgressLoading = true;
            recommendationAsync = new LoadRecommendationAsync(this);
            recommendationAsync.execute(jobModel.getDid());
        }
    }

    /**
     * Builds the form views into the container through the inherited generateForm, passing
     * OnButtonClickListener for its buttons, then swaps the loading view for the form.
     */
    private void displayApplication() {
        ViewGroup parentView = (ViewGroup) getView().findViewById(R.id.application_container);
        generateForm(application, parentView, new OnButtonClickListener());
        parentView.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.ay_loading).setVisibility(View.GONE);
    }

    private void displayLoading() {
        getView().findViewById(R.id.ay_loading).setVisibility(View.VISIBLE);
    }

    private void displayFailure() {
        getView().findViewById(R.id.ay_failure).setVisibility(View.VISIBLE);
    }

    private void displayNotAcceptOnlineApplication() {
        getView().findViewById(R.id.ay_not_accept).setVisibility(View.VISIBLE);
    }

    /**
     * Closes the screen: in dual-pane layout the top back-stack entry is popped, otherwise the
     * host activity finishes. Nothing happens once the fragment has no activity.
     */
    private void onFinished(){
        if (getSherlockActivity() != null) {
            if (getIsDualPane()) {
                getSherlockActivity().getSupportFragmentManager().popBackStack();
            } else {
                getSherlockActivity().finish();
            }
        }
    }

    /**
     * Not cancelable, so the user cannot dismiss it while a send runs; ApplyAsync dismisses it
     * through hideApplyProgressDialog when the result arrives.
     */
    private void showLoadingDialog() {
        applyProgressDialog = new ProgressDialog(getSherlockActivity());
        applyProgressDialog.setMessage(getString(R.string.jd_apply_wait));
        applyProgressDialog.setCancelable(false);
        applyProgressDialog.show();
    }

    /**
     * Handles a load result in three ways: null means the fetch failed and is recorded in
     * isFailed, an empty job DID means the job takes no online applications, and anything else
     * becomes the shown form and starts the recommendation load if none has started.
     */
    private void setApplicationModel(BlankApplicationModel model){
        if (model != null) {
            if ( !Utility.isStringNullOrEmpty(model.getJobDID())) {
                /*
                 * job accept online application
                 */
                SocratesApp.logFlurry("Anonymous Apply - Blank Application Loaded Success");
                application = model;
                displayApplication();
                if (recommendations == null && !isInProgressLoading) {
                    isInProgressLoading = true;
                    recommendationAsync = new LoadRecommendationAsync(this);
                    recommendationAsync.execute(jobModel.getDid());
                }
            } else {
                SocratesApp.logFlurry("Anonymous Apply - job does not accept online application");
                displayNotAcceptOnlineApplication();
            }
        } else {
            SocratesApp.logFlurry( "Anonymous Apply - Blank Application Loading Failure");
            isFailed = true;
            displayFailure();
        }
    }

    /**
     * Only called from ApplyAsync's progress callback, which is queued to the UI thread and so
     * runs after the click handler has already created the dialog in showLoadingDialog; the
     * isShowing check keeps it from being shown twice.
     */
    private void showApplyProgressDialog(){
        if(!applyProgressDialog.isShowing()) {
            applyProgressDialog.show();
        }
    }

    private void hideApplyProgressDialog() {
        if (applyProgressDialog != null) {
            applyProgressDialog.dismiss();
        }
    }

    private void setRecommendations(ArrayList<ListedJobModel> recs){
        recommendations = recs;
    }

    private void setIsRecommendationFinishLoading(boolean value){
        isRecommendationFinishLoading = value;
    }

    /**
     * Does nothing when the fragment no longer has an activity, because both the dialog and the
     * follow-up intent need one.
     */
    private void onApplicationSent(ApplicationStatus status){
        if (getSherlockActivity() != null){
            AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());

            if(status == ApplicationStatus.Complete){
                /*
                 * EOI success
                 */
                SocratesApp.logFlurry("Anonymous Apply - Apply Success");
                if(SocratesApp.getAppStartType().equals(SocratesApp.AppStartType.ApplicationViewedPushNotification)){
                    SocratesApp.logFlurry("Anonymous Apply - EOI From Application Viewed Push Notification");
                }else if(SocratesApp.getAppStartType().equals(SocratesApp.AppStartType.ApplySurveyLocalNotification)){
                    SocratesApp.logFlurry("Anonymous Apply - EOI From Apply Survey Local Notification");
                }else if(SocratesApp.getAppStartType().equals(SocratesApp.AppStartType.HomePageDeepLink)){
                    SocratesApp.logFlurry("Anonymous Apply - EOI From Homepage Deep Link");
                }else if(SocratesApp.getAppStartType().equals(SocratesApp.AppStartType.JobDetailsDeepLink)){
                    SocratesApp.logFlurry("Anonymous Apply - EOI From Job Details Deep Link");
                }else if(SocratesApp.getAppStartType().equals(SocratesApp.AppStartType.JobResultsDeepLink)){
                    SocratesApp.logFlurry("Anonymous Apply - EOI From Job Results Deep Link");
                }

                /*set this job as applied job*/
                SavedJobLoader.recordAppliedJob(getSherlockActivity(), jobModel);

                // Opens the follow-up screen when recommendations are still loading or have loaded
                // non-empty; the success dialog appears only when loading finished with a null or
                // empty list. For example, finished with three jobs passes all three along,
                // unfinished passes no job list, and finished with an empty list shows the dialog.
                if ((isRecommendationFinishLoading && recommendations != null && recommendations.size() > 0)
                        || !isRecommendationFinishLoading) {

                    //display quick apply activity
                    RequestApplicationModel model = getRequestApplication(true);
                    // The request from getRequestApplication(true) gets its job DID set to the
                    // literal %s and its own path ID before it is turned into XML for the intent.
                    model.setJobDID("%s");
                    model.setiPathID("ANABA");
                    Intent intent = new Intent(getSherlockActivity(),QuickApplyActivity.class);
                    // An unfinished load adds no listedJobModels extra, since recommendations is
                    // only set when the flag is.
                    if(isRecommendationFinishLoading) {
                        intent.putExtra("listedJobModels", recommendations);
                    }
                    intent.putExtra("previousJob", jobModel);
                    intent.putExtra("requestXML", model.toXML());
                    startActivity(intent);
                    // The new activity is started first, so the follow-up screen opens as this one
                    // closes.
                    onFinished();
                }else{
                    builder.setMessage(getString(R.string.jd_apply_success));
                    builder.setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onFinished();
                                }
                            });
                    builder.create().show();
                }
            } else {
                /*
                 * EOI failed
                 */
                SocratesApp.logFlurry("Anonymous Apply - Apply Failure");
                // Incomplete gets its own message; every other non-Complete status, including the
                // default Error, gets the generic failure text. The apply button is enabled again
                // so the user can retry.
                if (status == ApplicationStatus.Incomplete) {
                    builder.setMessage(getString(R.string.jd_apply_incomplete));
                } else {
                    builder.setMessage(getString(R.string.jd_apply_failure));
                }
                builder.create().show();
                enableApplyButton();
            }
        }
    }

    /**
     * Fetches recommended jobs for a job DID, marks and filters them in the background, and hands
     * the list to the fragment; the weak reference lets a destroyed fragment be collected while
     * the task runs.
     */
    private static class LoadRecommendationAsync extends AsyncTask<String, Void, List<ListedJobModel>>{

        private WeakReference<AnonymousApplyFragment> caller;

        public LoadRecommendationAsync(AnonymousApplyFragment fragment){
            caller = new WeakReference<AnonymousApplyFragment>(fragment);
        }

        @Override
        protected List<ListedJobModel> doInBackground(String... params) {
            // The reference may already be cleared; the network load still runs, but without a
            // fragment and activity the markers and filtering are skipped and the raw list is
            // returned.
            AnonymousApplyFragment fragment = caller.get();

            String jobDid = params[0];
            List<ListedJobModel> recs = RecommendJobLoader.loadRecommendFullJobByJobDID(jobDid);
            if(recs != null && fragment != null && fragment.getSherlockActivity() != null) {
                ListedJobLoader.setListedJobMarkers(fragment.getSherlockActivity(), recs);

                /*
                 * filter the applied jobs
                 */
                ArrayList<ListedJobModel> tmpJobs = new ArrayList<ListedJobModel>();
                // Keeps jobs not yet applied for and stops once the kept count reaches
                // SocratesApp.instantApplyLimit. With a limit of 2 and jobs [A applied, B, C, D],
                // the result is [B, C].
                for(ListedJobModel job : recs){
                    if(!job.getIsApplied()){
                        tmpJobs.add(job);
                    }
                    if(tmpJobs.size() >= SocratesApp.instantApplyLimit){
                        break;
                    }
                }

                // If every job was already applied for, the filtered list is empty and the
                // unfiltered list is kept instead.
                if(tmpJobs.size() > 0){
                    recs = tmpJobs;
                }
            }
            return recs;
        }

        @Override
        protected void onPostExecute(List<ListedJobModel> recs) {
            AnonymousApplyFragment fragment = caller.get();
            if(fragment != null) {
                // A null result is stored too, and loading is marked finished either way, which
                // onApplicationSent reads as loaded with nothing to show.
                fragment.setRecommendations((ArrayList<ListedJobModel>) recs);
                fragment.setIsRecommendationFinishLoading(true);
            }
        }
    }

    /**
     * Fetches the blank form for a job DID and passes it to setApplicationModel only while the
     * fragment still has an activity and a view.
     */
    private static class LoadApplicationAsync extends AsyncTask<String, Void, BlankApplicationModel> {

        private WeakReference<AnonymousApplyFragment> caller;

        public LoadApplicationAsync(AnonymousApplyFragment fragment){
            caller = new WeakReference<AnonymousApplyFragment>(fragment);
        }

        @Override
        protected BlankApplicationModel doInBackground(String... params) {
            // A null return is treated as a load failure by setApplicationModel.
            return ApplicationLoader.getBlankApplication(params[0]);
        }

        @Override
        protected void onProgressUpdate(Void... params){
        }

        @Override
        protected void onPostExecute(BlankApplicationModel model) {
            AnonymousApplyFragment fragment = caller.get();
            // The view check matters because setApplicationModel changes views found through
            // getView.
            if(fragment != null && fragment.getSherlockActivity() != null && fragment.getView() != null) {
                fragment.setApplicationModel(model);
            }
        }
    }

    /**
     * Sends the filled form, showing the progress dialog at the start and passing the resulting
     * status to onApplicationSent.
     */
    private static class ApplyAsync extends AsyncTask<Void, Void, ApplicationStatus> {

        private WeakReference<AnonymousApplyFragment> caller;

        public ApplyAsync(AnonymousApplyFragment fragment){
            caller = new WeakReference<AnonymousApplyFragment>(fragment);
        }

        @Override
        protected ApplicationStatus doInBackground(Void... params) {
            AnonymousApplyFragment fragment = caller.get();
            // Error is returned when the fragment is already gone, in which case no request is
            // sent.
            ApplicationStatus status = ApplicationStatus.Error;
            // Triggers onProgressUpdate on the UI thread so the progress dialog is showing during
            // the send.
            publishProgress();
            if(fragment != null && fragment.getSherlockActivity() != null) {
                // getRequestApplication is called here on the background thread, and the request
                // is tagged with a path ID before it is sent.
                RequestApplicationModel request = fragment.getRequestApplication();
                request.setiPathID("ANAA");
                status = ApplicationLoader.sendApplication(request);
                if(request.getResume() != null) {
                    SocratesApp.logFlurry("Anonymous Apply - Apply With Resume File");
                }
            }
            return status;
        }

        @Override
        protected void onProgressUpdate(Void... progressData){
            AnonymousApplyFragment fragment = caller.get();
            if(fragment != null) {
                fragment.showApplyProgressDialog();
            }
        }

        @Override
        protected void onPostExecute(ApplicationStatus data) {
            AnonymousApplyFragment fragment = caller.get();
            if(fragment != null) {
                // Not reached when onDestroy cancelled the task, because AsyncTask skips
                // onPostExecute after cancel.
                fragment.hideApplyProgressDialog();
                fragment.onApplicationSent(data);
            }
        }
    }

    /**
     * A non-static inner class, so it can reach the fragment's fields, dialogs and tasks directly.
     */
    private class OnButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Buttons are told apart by their label: the one showing the apply string sends the
            // form, and any other button closes the screen.
            if (view instanceof Button) {
                final Button button = (Button) view;
                if (button.getText().equals(getString(R.string.jd_button_apply))) {
                    // Disabled first so repeated taps cannot start a second send; it is enabled
                    // again by the Yes choice below or by a failed send through enableApplyButton.
                    button.setEnabled(false);
                    boolean isValid = checkIsAllInputValid();
                    if(isValid){
                        applyAsync = new ApplyAsync(AnonymousApplyFragment.this);
                        applyAsync.execute();
                        showLoadingDialog();
                    }else {
                        if(incompleteDialog == null){
                            AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                            builder.setMessage(getString(R.string.application_incomplete));
                            builder.setCancelable(false);
                            // Yes goes back to editing with the button usable again; No sends the
                            // form as it is and leaves the button disabled.
                            builder.setPositiveButton(getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    incompleteDialog.dismiss();
                                    button.setEnabled(true);
                                }
                            });
                            builder.setNegativeButton(getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    applyAsync = new ApplyAsync(AnonymousApplyFragment.this);
                                    applyAsync.execute();
                                    showLoadingDialog();
                                }
                            });
                            incompleteDialog = builder.create();
                        }
                        incompleteDialog.show();
                    }
                } else {
                    onFinished();
                }
            }
        }
    }
}
