/*
 * After a job application, shows a list of recommended jobs and lets the user apply to or save
 * each one from its row. The list comes from the arguments or saved state. If it is absent, a
 * background task loads recommendations by the previous job's DID, and setJobList trims the result
 * to unapplied jobs up to SocratesApp.instantApplyLimit. An apply queues an ApplyingJobModel and
 * records the application. Each onStop starts ApplyingJobSyncAdapterService. The load task is
 * cancelled in onStop and restarted in onStart, and it reaches the fragment only through a weak
 * reference.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cyrerix.SugarDrone.Activities.JobDetails;
import com.cyrerix.SugarDrone.Adapters.FullJobListAdapter;
import com.cyrerix.SugarDrone.Components.OnActionCallback;
import com.cyrerix.SugarDrone.Loaders.ApplicationLoader;
import com.cyrerix.SugarDrone.Loaders.ListedJobLoader;
import com.cyrerix.SugarDrone.Loaders.RecommendJobLoader;
import com.cyrerix.SugarDrone.Loaders.SavedJobLoader;
import com.cyrerix.SugarDrone.Models.ApplyingJobModel;
import com.cyrerix.SugarDrone.Models.JobModel;
import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.Models.ListedSavedJobModel;
import com.cyrerix.SugarDrone.Notifiers.AppliedJobNotifier;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.Service.ApplyingJobSyncAdapterService;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QuickApplyFragment extends CBListFragment {
    /**
     * Set when the load returns null; it makes onActivityCreated show qa_failure instead of
     * loading again. It is not written to saved state.
     */
    private boolean isFailed;

    /**
     * The job just applied to. Its DID keys the recommendation load and its title fills the
     * header.
     */
    private JobModel previousJob;
    /**
     * When this is empty, the queued model gets a fixed string instead, but recordAppliedJob still
     * receives this value unchanged.
     */
    private String resumeDid;
    /**
     * A format template. Each apply fills the job's DID into it with String.format, so a template
     * holding one %s gets that row's DID.
     */
    private String requestXML;

    /**
     * Null until the arguments or a load supply jobs. Null together with isFailed false triggers a
     * load.
     */
    private ArrayList<ListedJobModel> jobs;

    /**
     * Kept so that onStop can cancel a running load and onStart can start it again.
     */
    private LoadRecommendJobResultsAsync async;

    private View listHeader = null;

    @Override
    public void onStart() {
        super.onStart();

        // A load cancelled by onStop before it finished starts again.
        if (async != null && async.isCancelled()) {
            async = new LoadRecommendJobResultsAsync(this);
            async.execute(previousJob);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // onStart's isCancelled check depends on this cancel to know that a new load is needed.
        if (async != null && async.getStatus() == AsyncTask.Status.RUNNING) {
            async.cancel(true);
        }
        
        // The service is started on every stop, whether or not a job was applied to.
        Intent intent = new Intent(
                getSherlockActivity(),
                ApplyingJobSyncAdapterService.class);
        
        getSherlockActivity().startService(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        jobs = null;
        previousJob = null;
        resumeDid = null;
        requestXML = null;

        // A load that still finishes later changes nothing, because onPostExecute checks for a
        // live fragment and view first.
        if (async != null && async.getStatus() == AsyncTask.Status.RUNNING) {
            async.cancel(true);
        }
        async = null;

        listHeader = null;
    }

    /**
     * All four values go into the arguments under the same keys onSaveInstanceState uses, so both
     * sources are read the same way. Passing null jobs forces a load.
     */
    public static QuickApplyFragment newInstance(
            ArrayList<ListedJobModel> jobs,
            JobModel previousJob,
            String resumeDid,
            String requestXML) {
        QuickApplyFragment fragment = new QuickApplyFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList("listedJobModels", jobs);
        args.putParcelable("previousJob", previousJob);
        args.putString("resumeDid", resumeDid);
        args.putString("requestXML", requestXML);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(
                R.layout.quick_apply,
                container,
                false);

        // isFailed is reset only on first creation; on recreation the fields come from saved
        // state.
        if (savedInstanceState == null) {
            isFailed = false;
            jobs = getArguments().getParcelableArrayList("listedJobModels");
            previousJob = getArguments().getParcelable("previousJob");
            resumeDid = getArguments().getString("resumeDid");
            requestXML = getArguments().getString("requestXML");
        } else {
            jobs = savedInstanceState.getParcelableArrayList("listedJobModels");
            previousJob = savedInstanceState.getParcelable("previousJob");
            resumeDid = savedInstanceState.getString("resumeDid");
            requestXML = savedInstanceState.getString("requestXML");
        }

        // Inflated with no parent so that displayHeader can add it as a list header.
        listHeader = inflater.inflate(R.layout.quick_apply_list_header, null, false);
        
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The header is added before displayList sets the adapter; older ListView versions
        // required headers to be added before setAdapter.
        displayHeader(previousJob);

        // There are three cases: known jobs are shown, a failed load shows the failure view, and
        // otherwise a load starts behind the loading view.
        if (jobs != null) {
            displayList();
        } else if (isFailed) {
            getView().findViewById(
                    R.id.qa_failure).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(
                    R.id.qa_loading).setVisibility(View.VISIBLE);
            async = new LoadRecommendJobResultsAsync(this);
            async.execute(previousJob);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList("listedJobModels", jobs);
        outState.putParcelable("previousJob", previousJob);
        outState.putString("resumeDid", resumeDid);
        outState.putString("requestXML", requestXML);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 matches the JobDetails launch in displayList. The returned job replaces
        // its row in the adapter.
        if (requestCode == 0 &&
                resultCode == Activity.RESULT_OK &&
                data != null) {
            ListedJobModel listedJobModel = data.getParcelableExtra(
                    "listedJobModel");

            if (listedJobModel != null) {
                ((FullJobListAdapter) getListAdapter()).update(listedJobModel);
            }
        }
    }

    public void displayList() {
        // A null or empty list hides the list and keeps the loading view showing; it does not show
        // the failure view.
        if (jobs != null && !jobs.isEmpty()) {
            setListAdapter(new FullJobListAdapter(
                    getSherlockActivity(),
                    jobs,
                    new ListButtonCallback()));

            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Header rows report an id of -1
                    if (id != -1L) {
                        SocratesApp.logFlurry("Quick Apply - Clicked Job Detail");

                        ListedJobModel listedJobModel = (ListedJobModel) parent.getItemAtPosition(
                                position);

                        Intent intent = new Intent(getSherlockActivity(), JobDetails.class);
                        intent.putExtra("listedJobModel", listedJobModel);
                        startActivityForResult(intent, 0);
                    }
                }
            });

            getListView().setVisibility(View.VISIBLE);
            getView().findViewById(R.id.qa_loading).setVisibility(View.GONE);
        } else {
            getListView().setVisibility(View.GONE);
            getView().findViewById(R.id.qa_loading).setVisibility(View.VISIBLE);
        }
    }

    public void displayHeader(JobModel job) {
        // The header title is looked up through getView, so it is found only after the header has
        // been attached here.
        getListView().addHeaderView(listHeader);

        TextView headerTitle = (TextView) getView().findViewById(R.id.qa_header_title);

        String title;
        if (job != null && !Utility.isStringNullOrEmpty(job.getTitle())) {
            // The job title fills the qa_apply_success template, and the result is parsed as HTML,
            // so the string resource can carry markup.
            title = String.format(getString(R.string.qa_apply_success), job.getTitle());
        } else {
            title = getString(R.string.qa_apply_no_job_success);
        }
        headerTitle.setText(Html.fromHtml(title));
    }

    // Keeps up to 50 jobs that have not been applied to yet
    private void setJobList(List<ListedJobModel> jobList) {
        // A non-empty list is filtered and shown, and null marks a failure. An empty list changes
        // nothing here, and the caller then hides the loading view.
        if (jobList != null && jobList.size() > 0) {
            SocratesApp.logFlurry("Quick Apply - Load Success With Results");
            jobs = (ArrayList<ListedJobModel>)jobList;
            // Markers are set on the full result before filtering, so getIsApplied below reflects
            // them.
            ListedJobLoader.setListedJobMarkers(getSherlockActivity(), jobs);
            ArrayList<ListedJobModel> tmpJobs = new ArrayList<ListedJobModel>();
            for(ListedJobModel job : jobs) {
                if (!job.getIsApplied()) {
                    tmpJobs.add(job);
                }

                // Checked after each add, so the loop stops once the limit is reached. For
                // example, with a limit of 3 and jobs [applied, A, B, applied, C, D], the list
                // kept is A, B, C.
                if (tmpJobs.size() >= SocratesApp.instantApplyLimit) {
                    break;
                }
            }
            // if all the results has been applied, use them anyway
            if (tmpJobs.size() > 0) {
                // If every job is already applied, tmpJobs stays empty and the full marked list is
                // kept.
                jobs = tmpJobs;
            }
            displayList();
        } else if (jobList == null) {
            SocratesApp.logFlurry("Quick Apply - Load Failure");
            isFailed = true;
            getView().findViewById(R.id.qa_failure).setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadingMessage() {
        getView().findViewById(R.id.qa_loading).setVisibility(View.GONE);
    }

    private class ListButtonCallback implements OnActionCallback {

        @Override
        public void actionCallback(String actionId, Object keyObject) {
            // Callbacks without a ListedJobModel are ignored, and so are action ids other than
            // "apply" and "save".
            if (keyObject instanceof ListedJobModel && keyObject != null) {
                ListedJobModel job = (ListedJobModel) keyObject;

                if ("apply".equals(actionId)) {
                    // Queued with a try count of 0 through ApplicationLoader. The sync service
                    // started in onStop picks up the queue.
                    ApplyingJobModel model = new ApplyingJobModel();
                    model.setDid(job.getDid());
                    model.setResumeDid(
                            Utility.isStringNullOrEmpty(resumeDid) ? "FAKE" : resumeDid);
                    model.setTryCount(0);
                    if (!Utility.isStringNullOrEmpty(requestXML)) {
                        model.setRequestXML(String.format(requestXML, job.getDid()));
                    }

                    ApplicationLoader.insertApplyingJob(getSherlockActivity(), model);

                    // The id of the notification created here is passed to recordAppliedJob.
                    int notificationID = AppliedJobNotifier.CreateNotification(getSherlockActivity());

                    SavedJobLoader.recordAppliedJob(
                            getSherlockActivity(),
                            job,
                            null,
                            null,
                            resumeDid,
                            notificationID);

                    SocratesApp.logFlurry("Quick Apply - Clicked Apply");
                } else if ("save".equals(actionId)) {
                    // A new local save that is not applied, so its applied date is set to the
                    // epoch.
                    ListedSavedJobModel savedModel = new ListedSavedJobModel();
                    savedModel.setDid(job.getDid());
                    savedModel.setCreated(new Date());
                    savedModel.setIsLocal(true);
                    savedModel.setIsDelete(false);
                    savedModel.setIsApplied(false);
                    savedModel.setTitle(job.getTitle());
                    savedModel.setApplied(new Date(0L));

                    SavedJobLoader.insertUpdateLocal(getSherlockActivity(), savedModel);

                    SocratesApp.logFlurry("Quick Apply - Clicked Save");
                }
            }
        }

    }

    private static class LoadRecommendJobResultsAsync
            extends AsyncTask<JobModel, Void, List<ListedJobModel>> {
        /**
         * A weak reference, so a pending task does not keep a destroyed fragment alive.
         */
        private WeakReference<QuickApplyFragment> caller;

        public LoadRecommendJobResultsAsync(QuickApplyFragment fragment) {
            caller = new WeakReference<QuickApplyFragment>(fragment);
        }

        @Override
        protected List<ListedJobModel> doInBackground(JobModel... appliedJob) {
            List<ListedJobModel> list = null;

            // If no job is passed, the result is null, which setJobList treats as a failure.
            if (appliedJob != null && appliedJob.length > 0) {
                list = RecommendJobLoader.loadRecommendFullJobByJobDID(appliedJob[0].getDid());
            }

            return list;
        }

        @Override
        protected void onPostExecute(List<ListedJobModel> jobList) {
            QuickApplyFragment fragment = caller.get();
            // The list is delivered only while the fragment has an activity and a view, because
            // setJobList and hideLoadingMessage both use getView.
            if (fragment != null &&
                    fragment.getSherlockActivity() != null &&
                    fragment.getView() != null) {
                fragment.setJobList(jobList);
                // Runs after setJobList, so the loading view is hidden after a failure or an empty
                // result too.
                fragment.hideLoadingMessage();
            }
        }

    }

}
