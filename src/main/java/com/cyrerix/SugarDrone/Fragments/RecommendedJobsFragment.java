/*
 * Shows jobs recommended for the user and loads them with a background task that does not hold on
 * to the fragment. Setup comes from the newInstance arguments, or from saved state after the
 * fragment is recreated. onActivityCreated then does one of three things: shows a restored list,
 * shows the failure view, or starts LoadRecommendedJobResultsAsync. The task's onPostExecute hands
 * the result to setJobList, which stores it and calls displayList, and then hides the loading
 * view. onPause and onStop cancel a running task, and onResume starts a replacement. Tapping a job
 * opens its details, and an edited job coming back from JobDetails is written into the adapter.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.cyrerix.SugarDrone.Activities.JobDetails;
import com.cyrerix.SugarDrone.Adapters.JobListAdapter;
import com.cyrerix.SugarDrone.Loaders.ListedJobLoader;
import com.cyrerix.SugarDrone.Loaders.RecommendJobLoader;
import com.cyrerix.SugarDrone.Loaders.SavedJobLoader;
import com.cyrerix.SugarDrone.Models.JobModel;
import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.Models.ListedSavedJobModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RecommendedJobsFragment extends CBListFragment
{
    /**
     * Request code for the JobDetails activity. onActivityResult acts only on results that carry
     * this code.
     */
    public static final int JOB_DETAILS_CODE = 0;

    /**
     * Set only by setJobList for a non-empty result, or restored from saved state. While it is
     * null, a recreated fragment starts the load again.
     */
    private List<ListedJobModel> listedJobModels;
    /**
     * Set to true only when the loader returns null. It is saved so that a recreated fragment
     * shows the failure view instead of loading again.
     */
    private boolean isFailed;
    /**
     * The most recently saved job, read just before a load starts. The task uses its id as the
     * last source it tries.
     */
    private ListedSavedJobModel listedJobModel;
    /**
     * When this is non-null, the task looks up jobs similar to it first, before trying the user or
     * the saved job.
     */
    private JobModel similarToListedJobModel;
    /**
     * Kept so that pause, stop and destroy can cancel the task, and so that onResume can tell when
     * a cancelled load needs replacing.
     */
    private LoadRecommendedJobResultsAsync loadJobResults;
    /**
     * Together with positiveSurvey, chooses whether the survey banner appears and which message
     * and rate button it shows.
     */
    private boolean fromSurvey;
    private boolean positiveSurvey;

    @Override
    public void onStop()
    {
        super.onStop();
        if (loadJobResults != null && loadJobResults.getStatus() == AsyncTask.Status.RUNNING)
        {
            // A cancelled AsyncTask does not run onPostExecute, so no views are touched after the
            // fragment stops; onResume starts the load again.
            loadJobResults.cancel(true);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        listedJobModels = null;
        // The status is not checked here. Cancelling a task that has already finished has no
        // effect.
        if (loadJobResults != null)
        {
            loadJobResults.cancel(true);
        }
        listedJobModel = null;
        similarToListedJobModel = null;
    }

    /**
     * The arguments Bundle is kept across recreation. onCreateView reads it only when there is no
     * saved state, because saved state holds the same values plus any loaded results.
     */
    public static RecommendedJobsFragment newInstance(JobModel similarToListedJobModel, boolean fromSurvey, boolean positiveSurvey)
    {
        RecommendedJobsFragment fragment = new RecommendedJobsFragment();

        Bundle args = new Bundle();
        args.putParcelable("similarToListedJobModel", similarToListedJobModel);
        args.putBoolean("fromSurvey", fromSurvey);
        args.putBoolean("positiveSurvey", positiveSurvey);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View recommendedJobsFragmentView = inflater.inflate(R.layout.recommend_jobs, container, false);

        if (savedInstanceState == null)
        {
            isFailed = false;
            Bundle args = getArguments();
            if (args != null)
            {
                similarToListedJobModel = args.getParcelable("similarToListedJobModel");
                fromSurvey = args.getBoolean("fromSurvey");
                positiveSurvey = args.getBoolean("positiveSurvey");
            }
        }
        else
        {
            // If no list was loaded before the save, this returns null, so onActivityCreated
            // starts a fresh load instead of displaying a list.
            listedJobModels = savedInstanceState.getParcelableArrayList("listedJobModels");
            isFailed = savedInstanceState.getBoolean("isFailed");
            listedJobModel = savedInstanceState.getParcelable("listedJobModel");
            similarToListedJobModel = savedInstanceState.getParcelable("similarToListedJobModel");
            fromSurvey = savedInstanceState.getBoolean("fromSurvey");
            positiveSurvey = savedInstanceState.getBoolean("positiveSurvey");
        }

        return recommendedJobsFragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The checks run in this order: a restored list is shown, then a recorded failure, and
        // otherwise a new load starts behind the loading view.
        if (listedJobModels != null)
        {
            displayList();
        }
        else if (isFailed)
        {
            getView().findViewById(R.id.rj_failure).setVisibility(View.VISIBLE);
        }
        else
        {
            getView().findViewById(R.id.rj_loading).setVisibility(View.VISIBLE);

            // Read on the main thread before the task is built, so the task already holds its
            // fallback job and does not need to read fragment state.
            listedJobModel = SavedJobLoader.selectMostRecent(getSherlockActivity());
            loadJobResults = new LoadRecommendedJobResultsAsync(this, similarToListedJobModel, listedJobModel);
            loadJobResults.execute();
        }

        // A load started just above has not finished yet, so only a failure restored from saved
        // state hides the banner at this point.
        if (fromSurvey && !isFailed)
        {
            TextView surveyMessage = (TextView)getView().findViewById(R.id.rj_apply_survey_message);
            Button rateUs = (Button)getView().findViewById(R.id.rj_rate_us);
            View surveyContainer = getView().findViewById(R.id.rj_apply_survey_message_container);
            surveyContainer.setVisibility(View.VISIBLE);
            surveyMessage.setVisibility(View.VISIBLE);
            // A positive survey shows the rate button. On a Kindle Fire, both the button label and
            // the message switch to the Amazon wording.
            if (positiveSurvey)
            {
                rateUs.setVisibility(View.VISIBLE);
                if (SocratesApp.isKindleFire())
                {
                    rateUs.setText(R.string.rate_us_amazon);
                    surveyMessage.setText(getString(R.string.rj_apply_survey_positive_message_amazon));
                }
                else
                {
                    surveyMessage.setText(getString(R.string.rj_apply_survey_positive_message));
                }
            }
            else
            {
                surveyMessage.setText(getString(R.string.rj_apply_survey_negative_message));
            }

            rateUs.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String baseUri = "market://details?id=";
                    if (SocratesApp.isKindleFire())
                    {
                        baseUri = "http://www.amazon.com/gp/mas/dl/android?p=";
                    }

                    final Uri uri = Uri.parse(baseUri + getSherlockActivity().getApplicationContext().getPackageName());
                    final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);

                    // Launch only when at least one activity can handle the URI, because
                    // startActivity throws ActivityNotFoundException when none can. The tap is
                    // logged only when the launch happens.
                    if (getSherlockActivity().getPackageManager().queryIntentActivities(rateAppIntent, 0).size() > 0)
                    {
                        startActivity(rateAppIntent);

                        SocratesApp.logFlurry("Recommendations - Touched Rate Us");
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A null list is stored as null, which tells the restored fragment to load again.
        outState.putParcelableArrayList("listedJobModels", (ArrayList<ListedJobModel>)listedJobModels);
        outState.putBoolean("isFailed", isFailed);
        outState.putParcelable("listedJobModel", listedJobModel);
        outState.putParcelable("similarToListedJobModel", similarToListedJobModel);
        outState.putBoolean("fromSurvey", fromSurvey);
        outState.putBoolean("positiveSurvey", positiveSurvey);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Cancelling here as well as in onStop means that a paused fragment never receives results
        // in onPostExecute.
        if (loadJobResults != null && loadJobResults.getStatus() == AsyncTask.Status.RUNNING)
        {
            loadJobResults.cancel(true);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A load cancelled by onPause or onStop before it finished starts again.
        if (loadJobResults != null && loadJobResults.isCancelled())
        {
            // A new task is built because an AsyncTask can be executed only once. Calling execute
            // again on the cancelled instance would throw.
            loadJobResults = new LoadRecommendedJobResultsAsync(this, similarToListedJobModel, listedJobModel);
            loadJobResults.execute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // JobDetails is started only from the click listener in displayList, which has already
        // installed a JobListAdapter, so the cast below holds whenever this branch runs.
        if (requestCode == JOB_DETAILS_CODE && resultCode == Activity.RESULT_OK)
        {
            if (data != null)
            {
                ListedJobModel listedJobModel = data.getParcelableExtra("listedJobModel");
                if (listedJobModel != null)
                {
                    ((JobListAdapter)getListAdapter()).update(listedJobModel);
                }
            }
        }
    }

    /**
     * The class is static and holds the fragment through a WeakReference, so a running load does
     * not keep a destroyed fragment in memory.
     */
    private static class LoadRecommendedJobResultsAsync extends AsyncTask<Void, Void, List<ListedJobModel>>
    {
        private WeakReference<RecommendedJobsFragment> caller;
        /**
         * Values are copied in the constructor, so doInBackground does not read the fragment's
         * fields from the background thread.
         */
        private JobModel similarToListedJobModel;
        private ListedSavedJobModel listedJobModel;

        public LoadRecommendedJobResultsAsync(RecommendedJobsFragment fragment, JobModel similarToListedJobModel, ListedSavedJobModel listedJobModel)
        {
            caller = new WeakReference<RecommendedJobsFragment>(fragment);
            this.similarToListedJobModel = similarToListedJobModel;
            this.listedJobModel = listedJobModel;
        }

        @Override
        protected List<ListedJobModel> doInBackground(Void... params)
        {
            // This can be null if the fragment has been collected. In that case the user-based
            // branch is skipped and the saved-job fallback can still run.
            RecommendedJobsFragment fragment = caller.get();
            List<ListedJobModel> listedJobModels = null;

            // Sources are tried in a fixed order: the similar job's id, then the signed-in user's
            // external id, then the most recent saved job's id. If none applies, the result is
            // null, which setJobList treats as a failure.
            if (similarToListedJobModel != null)
            {
                SocratesApp.logFlurry("Recommended - Loading Via Similar Job");
                SocratesApp.log("get similar jobs from job");
                listedJobModels = RecommendJobLoader.loadRecommendJobByJobDID(similarToListedJobModel.getDid());
            }
            else if ((fragment != null) && (fragment.getSherlockActivity() != null) && SocratesApp.checkAndLoadUser(fragment.getSherlockActivity()))
            {
                SocratesApp.logFlurry("Recommended - Loading Via User");
                SocratesApp.log("get recommend jobs from externalID");
                listedJobModels = RecommendJobLoader.loadRecommendJobByExternalID(SocratesApp.USER.getExternalId());
            }
            else if ((listedJobModel != null) && (listedJobModel.getDid() != null))
            {
                SocratesApp.logFlurry("Recommended - Loading Via Recent Saved Job");
                SocratesApp.log("get recommend jobs from saved job");
                listedJobModels = RecommendJobLoader.loadRecommendJobByJobDID(listedJobModel.getDid());
            }

            return listedJobModels;
        }

        @Override
        protected void onProgressUpdate(Void... params)
        {
        }

        @Override
        protected void onPostExecute(List<ListedJobModel> param)
        {
            RecommendedJobsFragment fragment = caller.get();

            // setJobList and hideLoadingMessage both use getView(), so results are dropped unless
            // the fragment still exists, is attached and has a view.
            if ((fragment != null) && (fragment.getSherlockActivity() != null) && (fragment.getView() != null))
            {
                fragment.setJobList(param);
                fragment.hideLoadingMessage();
            }
        }
    }

    /**
     * A null list shows the rj_null view, a non-empty list fills the ListView, and an empty list
     * shows the rj_none view.
     */
    private void displayList()
    {
        if (listedJobModels == null)
        {
            getView().findViewById(R.id.rj_null).setVisibility(View.VISIBLE);
        }
        else if (listedJobModels.size() > 0)
        {
            setListAdapter(null);
            setListAdapter(new JobListAdapter(getSherlockActivity(), listedJobModels));
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Rows whose adapter id is -1 open nothing.
                    if (id != -1)
                    {
                        SocratesApp.logFlurry("Recommended - Clicked Job");
                        ListedJobModel listedJobModel = (ListedJobModel)parent.getItemAtPosition(position);

                        // In dual pane, the row stays checked and the right pane is replaced with
                        // the job's details. In single pane, JobDetails is started for a result.
                        if (getIsDualPane())
                        {
                            getListView().setItemChecked(position, true);
                            FragmentManager fm = getFragmentManager();
                            fm.findFragmentById(R.id.right_pane_fragment_container);
                            Fragment detailsFragment = JobDetailsFragment.newInstance(listedJobModel);
                            fm.beginTransaction()
                              .replace(R.id.right_pane_fragment_container, detailsFragment)
                              .show(detailsFragment)
                              .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                              .commit();
                        }
                        else
                        {
                            Intent intent = new Intent(getSherlockActivity(), JobDetails.class);
                            intent.putExtra("listedJobModel", listedJobModel);
                            startActivityForResult(intent, JOB_DETAILS_CODE);
                        }
                    }
                }
            });
            // The list is made visible only when there are rows to show.
            getListView().setVisibility(View.VISIBLE);
        }
        else
        {
            getView().findViewById(R.id.rj_none).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Three outcomes are possible. A non-empty list is stored and displayed. Null records a
     * failure. An empty list leaves listedJobModels null, so after recreation the load runs again.
     */
    private void setJobList(List<ListedJobModel> jobs)
    {
        if ((jobs != null) && (jobs.size() > 0))
        {
            SocratesApp.logFlurry("Recommended - Load Success With Results");
            listedJobModels = jobs;
            // This runs before displayList, so the adapter is created only after the markers have
            // been applied to the list.
            ListedJobLoader.setListedJobMarkers(getSherlockActivity(), listedJobModels);
            displayList();
        }
        else if (jobs == null)
        {
            SocratesApp.logFlurry("Recommended - Load Failure");
            isFailed = true;
            // Signed-in users see the rj_none_signed_in view for both a failure and an empty
            // result. Only signed-out users see the separate failure and empty views.
            if (SocratesApp.checkAndLoadUser(getSherlockActivity()))
            {
                getView().findViewById(R.id.rj_none_signed_in).setVisibility(View.VISIBLE);
            }
            else
            {
                getView().findViewById(R.id.rj_null).setVisibility(View.VISIBLE);
            }
        }
        else if (jobs.size() == 0)
        {
            SocratesApp.logFlurry("Recommended - Load Success No Results");
            // Cleared so that an empty result is not saved as a failure.
            isFailed = false;
            if (SocratesApp.checkAndLoadUser(getSherlockActivity()))
            {
                getView().findViewById(R.id.rj_none_signed_in).setVisibility(View.VISIBLE);
            }
            else
            {
                getView().findViewById(R.id.rj_none).setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideLoadingMessage()
    {
        // Called by onPostExecute right after setJobList, whatever the outcome was.
        getView().findViewById(R.id.rj_loading).setVisibility(View.GONE);
    }
}
