/*
 * Shows a paged list of job search results for one set of search criteria, taken from the fragment
 * arguments or from saved state. onActivityCreated either restores a saved list or calls
 * doNewSearch, which starts LoadInitialResultsAsync; its result goes to setInitialJobList, which
 * builds the adapter and header and then either shows the end-of-results footer or installs a
 * scroll listener. Scrolling near the bottom starts LoadMoreResultsAsync, whose pages
 * addJobsToList appends to the same list the adapter reads, advancing pageNumber after each one.
 * Lifecycle callbacks cancel running loads, onResume restarts unfinished ones, and onStop sends
 * viewed job ids to a service, while sort, location-suggestion and first-run dialogs also restart
 * or gate loading.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cyrerix.SugarDrone.Activities.CBActivity;
import com.cyrerix.SugarDrone.Activities.JobDetails;
import com.cyrerix.SugarDrone.Activities.JobResults;
import com.cyrerix.SugarDrone.Adapters.JobListAdapter;
import com.cyrerix.SugarDrone.Loaders.ListedJobLoader;
import com.cyrerix.SugarDrone.Loaders.SearchCriteriaLoader;
import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.Models.SearchCriteriaModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.Service.SendViewedJobToActionStatsService;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.AppPreferences;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class JobResultsFragment extends CBListFragment {

    /**
     * Request code used when opening job details; onActivityResult acts only on results carrying
     * this code.
     */
    static final int JOB_DETAILS_CODE = 0;
    /**
     * Set when a load returns no job list. After that, paging stops, and on recreation
     * onActivityCreated shows a failure or end state instead of searching again.
     */
    private boolean isFailed;
    private SearchCriteriaModel searchCriteria;
    /**
     * Null means the first page has not loaded yet; a non-null list, even an empty one, means it
     * has. The adapter is built over this same list object, so addJobsToList appends rows by
     * adding to it.
     */
    private List<ListedJobModel> listedJobModels;
    /**
     * True from LoadMoreResultsAsync.onPreExecute until its onPostExecute. A cancelled task never
     * reaches onPostExecute, so the flag stays true, and onResume uses it to issue the page
     * request again.
     */
    private boolean isLoadingMore;
    /**
     * Page the next request asks for. resetDefaultState sets it to 1 and each successful load adds
     * one, so after the first page arrives it is 2.
     */
    private int pageNumber;
    private LoadInitialResultsAsync loadInitialResultsAsync;
    private LoadMoreResultsAsync loadMoreResultsAsync;
    private AlertDialog sortDialog;
    /**
     * Passed unchanged to every load task. They are always set together from sort_param_keys and
     * dirs at the same index.
     */
    private String sortParam, sortDirection;
    /**
     * Filled from resources by buildSortDialog. Entry i of each array describes one sort choice:
     * its display label, its request key and its direction.
     */
    private String[] sort_param_localized_keys, sort_param_keys, dirs;
    /**
     * Row checked in the sort dialog. It is saved across recreation and re-checked before each
     * showing, because the dialog is built only once per view.
     */
    private int selectedIndex = 0;
    private AlertDialog locationSuggestionsDialog;
    /**
     * Only one model is marked selected at a time; this remembers it so that the next click can
     * clear it.
     */
    private ListedJobModel previouslySelectedJob = null;
    private AlertDialog privacyDialog;
    private AlertDialog notificationsDialog;
    private AlertDialog whatsNewDialog;
    /**
     * Inflated in onCreateView and attached to the list in onActivityCreated, so each new view
     * hierarchy gets fresh header and footer views.
     */
    private View listFooter = null;
    private View listHeader = null;
    /**
     * Set shared with the list adapter and saved across recreation. onStop sends whatever it holds
     * that has not been sent yet.
     */
    private HashSet<String> viewedJobSearchResults;
    /**
     * Ids already sent by onStop. They are removed from the viewed set before each send, so within
     * one search an id is sent once.
     */
    private HashSet<String> sentViewedJobSearchResults;

    public JobResultsFragment() {
    }

    /**
     * False both before the first page loads (null list) and after a search that found nothing
     * (empty list).
     */
    public boolean hasResults() {
        return listedJobModels != null && listedJobModels.size() > 0;
    }

    @Override
    public void onStop() {
        // Loads are cancelled first. A cancelled AsyncTask calls onCancelled instead of
        // onPostExecute, so no late result reaches a stopped fragment.
        super.onStop();

        if (loadInitialResultsAsync != null) {
            loadInitialResultsAsync.cancel(true);
        }
        if (loadMoreResultsAsync != null) {
            loadMoreResultsAsync.cancel(true);
        }

        // remove any already sent jobs prior to sending this user's results
        viewedJobSearchResults.removeAll(sentViewedJobSearchResults);

        // send the user's viewed jobs through the action stats service
        if (viewedJobSearchResults.size() > 0) {
            // Example: viewed {a, b, c} and sent {a} leave {b, c} after removeAll. Those two ids
            // go to the service, and sent becomes {a, b, c}.
            String[] jobsArray = viewedJobSearchResults.toArray(new String[viewedJobSearchResults.size()]);
            Intent sendJobToActionStatsIntent = new Intent(getSherlockActivity(), SendViewedJobToActionStatsService.class);
            sendJobToActionStatsIntent.putExtra("job_dids", jobsArray);
            sendJobToActionStatsIntent.putExtra("type", "job_search");
            // The service is started through the host activity, with the ids under "job_dids" and
            // the source tagged as "job_search".
            getSherlockActivity().startService(sendJobToActionStatsIntent);

            // add these to the sent jobs
            sentViewedJobSearchResults.addAll(viewedJobSearchResults);
        }
    }

    @Override
    public void onDestroy() {
        // Releases criteria, results, dialogs, the sort arrays and the header and footer views. It
        // also cancels both loads so that neither calls back into the destroyed fragment.
        super.onDestroy();
        searchCriteria = null;
        listedJobModels = null;
        if (loadInitialResultsAsync != null) {
            loadInitialResultsAsync.cancel(true);
        }
        if (loadMoreResultsAsync != null) {
            loadMoreResultsAsync.cancel(true);
        }
        sortDialog = null;
        locationSuggestionsDialog = null;
        sort_param_localized_keys = null;
        sort_param_keys = null;
        dirs = null;
        listFooter = null;
        listHeader = null;
    }

    /**
     * Packs the criteria and the deep-link flag into the argument bundle that onCreateView reads.
     * When the flag is set, onCreateView passes the criteria to
     * SearchCriteriaLoader.insertNoDuplicate.
     */
    public static JobResultsFragment newInstance(SearchCriteriaModel searchCriteria, boolean isFromDeepLink) {

        Bundle args = new Bundle();
        args.putParcelable("searchCriteria", searchCriteria);
        args.putBoolean("isFromDeepLink", isFromDeepLink);

        JobResultsFragment fragment = new JobResultsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the sort button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The header and footer below are inflated with no parent, because addHeaderView and
        // addFooterView attach them later in onActivityCreated.
        View jobResultsFragmentView = inflater.inflate(R.layout.job_results_fragment, container, false);

        // Inflate "load more" footer
        listFooter = inflater.inflate(R.layout.job_list_footer, null, false);

        // Inflate "Jobs Found" header
        listHeader = inflater.inflate(R.layout.job_list_header, null, false);

        // Must run before onActivityCreated, because it fills sort_param_keys and dirs, which the
        // default-sort step there reads.
        sortDialog = buildSortDialog();

        // get arguments
        Bundle args = getArguments();
        // The arguments are read on every creation. When saved state exists, its searchCriteria
        // entry then replaces the one taken from here.
        if (args != null) {
            searchCriteria = args.getParcelable("searchCriteria");
            boolean isFromDeepLink = args.getBoolean("isFromDeepLink");
            if (isFromDeepLink && searchCriteria != null) {
                SearchCriteriaLoader.insertNoDuplicate(getSherlockActivity(), searchCriteria);
            }
        }

        // Initialize
        if (savedInstanceState == null) {
            resetDefaultState();
            viewedJobSearchResults = new HashSet<String>(25);
            sentViewedJobSearchResults = new HashSet<String>(100);
        } else {
            pageNumber = savedInstanceState.getInt("pageNumber");
            isFailed = savedInstanceState.getBoolean("isFailed");
            isLoadingMore = savedInstanceState.getBoolean("isLoadingMore");
            listedJobModels = savedInstanceState.getParcelableArrayList("listedJobModels");
            sortParam = savedInstanceState.getString("sortParam");
            sortDirection = savedInstanceState.getString("sortDirection");
            selectedIndex = savedInstanceState.getInt("selectedIndex");
            searchCriteria = savedInstanceState.getParcelable("searchCriteria");
            // The casts are needed because Bundle returns Serializable; onSaveInstanceState stores
            // both HashSets under these keys.
            viewedJobSearchResults = (HashSet<String>)savedInstanceState.getSerializable("viewedJobs");
            sentViewedJobSearchResults = (HashSet<String>)savedInstanceState.getSerializable("sentJobs");
        }
        return jobResultsFragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // add load more footer
        getListView().addFooterView(listFooter);

        // add results header
        getListView().addHeaderView(listHeader);

        // A restored non-empty list gets a new adapter and a filled header, while a restored empty
        // list shows the "none found" view. A null list skips both and is handled by the chain
        // below.
        if (listedJobModels != null) {
            if (listedJobModels.size() > 0) {
                setListAdapter(getNewJobListAdapter());
                getListView().setVisibility(View.VISIBLE);

                // show results header
                getView().findViewById(R.id.jr_header_container).setVisibility(View.VISIBLE);
                TextView headerText = (TextView) getView().findViewById(R.id.jr_header_text);

                // fill results header
                String location = searchCriteria.getLocation();
                if (Utility.isStringNullOrEmpty(location)) {
                    location = getString(R.string.sr_criteria_display_all_locations);
                }
                if (!Utility.isStringNullOrEmpty(searchCriteria.getGroupingValue())) {
                    headerText.setText(Html.fromHtml(String.format(
                            getString(R.string.jr_header_jobs_found_for_company),
                            searchCriteria.getTotalCount(),
                            searchCriteria.getKeyword(),
                            searchCriteria.getCompany(),
                            location)));
                } else {
                    headerText.setText(Html.fromHtml(String.format(
                            getString(R.string.jr_header_jobs_found),
                            searchCriteria.getTotalCount(),
                            searchCriteria.getKeyword(),
                            location)));
                }
            } else {
                getView().findViewById(R.id.jr_none).setVisibility(View.VISIBLE);
            }
        }

        // Branches in order: failed with no list shows the failure view; failed with a list shows
        // the end footer; no list starts a new search; a list at its limit shows the end footer;
        // otherwise paging resumes through the scroll listener.
        if (isFailed) {
            if (listedJobModels == null) {
                getView().findViewById(R.id.jr_failure).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.jr_footer_loading).setVisibility(View.GONE);
                getView().findViewById(R.id.jr_footer_end_of_results).setVisibility(View.VISIBLE);
            }
        } else if (listedJobModels == null) {
            // With no saved sort choice, the first key and first direction are used, which match
            // row 0, the default value of selectedIndex.
            if (Utility.isStringNullOrEmpty(sortParam)) {
                if (sort_param_keys.length > 0) {
                    sortParam = sort_param_keys[0];
                }
                if (dirs.length > 0) {
                    sortDirection = dirs[0];
                }
            }
            doNewSearch();
        } else if (isMaxReached()) {
            getView().findViewById(R.id.jr_footer_loading).setVisibility(View.GONE);
            getView().findViewById(R.id.jr_footer_end_of_results).setVisibility(View.VISIBLE);
        } else {
            setOnScrollListener();
        }
    }

    /**
     * Builds an adapter over the shared results list and viewed-id set. On a click, dual-pane
     * layouts show the job in the right pane whatever the click type. Otherwise, a "more jobs"
     * click with a grouping value opens a new results screen for that company, and a job click
     * opens the details screen for a result.
     */
    public JobListAdapter getNewJobListAdapter() {
        // initialize list adapter
        JobListAdapter adapter = new JobListAdapter(getSherlockActivity(), listedJobModels, viewedJobSearchResults);

        // set job list click listener
        adapter.setOnJobListClickListener(new JobListAdapter.JobListClickListener() {
            @Override
            public void onJobClicked(View view, JobListAdapter.JobListClickListener.Type type, ListedJobModel model) {
                if (type == JobListAdapter.JobListClickListener.Type.AdditionalJobsClick) {
                    SocratesApp.logFlurry("Job Results - Clicked View More Jobs");
                } else {
                    SocratesApp.logFlurry("Job Results - Clicked Job");
                }

                if (getIsDualPane()) {
                    FragmentManager fm = getFragmentManager();
                    Fragment fragment = JobDetailsTabs.newInstance(model);
                    fm.beginTransaction()
                            .replace(R.id.right_pane_fragment_container, fragment)
                            .show(fragment)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .commit();
                    
                } else if (type == JobListAdapter.JobListClickListener.Type.AdditionalJobsClick && !Utility.isStringNullOrEmpty(model.getGroupingValue())) {
                    // The grouping value and company go on the object returned by getCopy, and
                    // that object, not searchCriteria, is sent to the new results activity.
                    SearchCriteriaModel newSearchCriteria = searchCriteria.getCopy();
                    newSearchCriteria.setGroupingValue(model.getGroupingValue());
                    newSearchCriteria.setCompany(model.getCompanyName());
                    Intent intent = new Intent(getSherlockActivity(), JobResults.class);
                    intent.putExtra("searchCriteria", newSearchCriteria);
                    startActivity(intent);

                } else if (type == JobListAdapter.JobListClickListener.Type.JobClick) {
                    Intent intent = new Intent(getSherlockActivity(), JobDetails.class);
                    intent.putExtra("listedJobModel", model);
                    // Started for a result so that onActivityResult can merge the returned model
                    // back into the list.
                    startActivityForResult(intent, JOB_DETAILS_CODE);
                }

                // Runs for every click, including a single-pane "more jobs" click with no grouping
                // value, which opens nothing. Clicking the same model twice leaves it selected.
                model.setIsSelected(true);
                if (previouslySelectedJob != null && previouslySelectedJob != model) {
                    previouslySelectedJob.setIsSelected(false);
                }
                previouslySelectedJob = model;
            }
        });
        return adapter;
    }

    /**
     * Only stores the criteria; nothing loads until doNewSearch is called.
     */
    public void setSearchCriteria(SearchCriteriaModel searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    public void doNewSearch() {
        // Viewed-id tracking restarts for the new search, so ids not yet sent by onStop are
        // dropped. With null criteria, nothing else happens; otherwise the paging state, failure
        // and list of the previous search are reset.
        viewedJobSearchResults.clear();
        sentViewedJobSearchResults.clear();
        if (searchCriteria != null) {
            // clear results list view and update loading footer
            getListView().setVisibility(View.GONE);
            getView().findViewById(R.id.jr_footer_loading).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.jr_footer_failure).setVisibility(View.GONE);
            getView().findViewById(R.id.jr_footer_end_of_results).setVisibility(View.GONE);
            getView().findViewById(R.id.jr_failure).setVisibility(View.GONE);
            getView().findViewById(R.id.jr_none).setVisibility(View.GONE);

            // close the side navigation drawer if left open
            ((CBActivity) getSherlockActivity()).closeDrawer();

            // start job load
            resetDefaultState();
            // The task copies criteria, page and sort at construction, so later changes to these
            // fields do not affect a load already running.
            loadInitialResultsAsync = new LoadInitialResultsAsync(this, searchCriteria, pageNumber, sortParam, sortDirection);
            loadInitialResultsAsync.execute();

            // clear right pane
            FragmentManager fm = getFragmentManager();
            Fragment rightFragment = fm.findFragmentById(R.id.right_pane_fragment_container);
            if (rightFragment != null) {
            	fm.beginTransaction().remove(rightFragment).commit();
            }
            View rightFrame = getSherlockActivity().findViewById(R.id.right_pane_fragment_container);
            if (rightFrame != null) {
            	rightFrame.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Besides building the dialog, fills the three sort arrays from resources. A row click stores
     * its index, resets paging, takes the key and direction at that same index, hides the list and
     * starts a fresh page-1 load. For example, choosing row 1 sends sort_param_keys[1] with
     * dirs[1].
     */
    private AlertDialog buildSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
        builder.setTitle(R.string.jr_sort);
        Resources resource = getResources();
        sort_param_localized_keys = resource.getStringArray(R.array.jr_sort_param);
        sort_param_keys = resource.getStringArray(R.array.jr_sort_param_keys);
        dirs = resource.getStringArray(R.array.jr_sort_direction);
        builder.setSingleChoiceItems(sort_param_localized_keys, selectedIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing before reloading means the next opening of the dialog relies on
                // onOptionsItemSelected to re-check this index.
                selectedIndex = which;
                dialog.dismiss();
                SocratesApp.logFlurry("Job Results - Made Sort Selection");

                // reset state
                resetDefaultState();

                if (sort_param_localized_keys.length > 0) {
                    sortParam = sort_param_keys[which];
				}
                if (dirs.length > 0) {
                    sortDirection = dirs[which];
                }
                getListView().setVisibility(View.GONE);
                getView().findViewById(R.id.jr_footer_loading).setVisibility(View.VISIBLE);
                loadInitialResultsAsync = new LoadInitialResultsAsync(JobResultsFragment.this, searchCriteria, pageNumber, sortParam, sortDirection);
                loadInitialResultsAsync.execute();
            }
        });
        return builder.create();
    }

    /**
     * Shown when the first page found no jobs but the response carried location suggestions.
     * Choosing one rewrites the stored criteria with the new location, deleting by row id and then
     * inserting again, and starts a page-1 load with the current sort.
     */
    private void showLocationSuggestionsDialog(List<String> locationSuggestions) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
        builder.setTitle(R.string.jr_location_suggestions_message);
        final CharSequence[] items = locationSuggestions.toArray(new CharSequence[locationSuggestions.size()]);
        // Passing -1 leaves no row checked. The items array is final so that the listener can read
        // the chosen label.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SocratesApp.logFlurry("Job Results - Made Location Suggestion Selection");

                // reset state
                resetDefaultState();

                searchCriteria.setLocation(items[which].toString());
                SearchCriteriaLoader.delete(getSherlockActivity(), searchCriteria.getRowId());
                SearchCriteriaLoader.insertNoDuplicate(getSherlockActivity(), searchCriteria);
                getListView().setVisibility(View.GONE);
                getView().findViewById(R.id.jr_footer_loading).setVisibility(View.VISIBLE);
                loadInitialResultsAsync = new LoadInitialResultsAsync(JobResultsFragment.this, searchCriteria, pageNumber, sortParam, sortDirection);
                loadInitialResultsAsync.execute();
            }
        });
        locationSuggestionsDialog = builder.create();
        locationSuggestionsDialog.show();
    }

    /**
     * A null list marks "no results loaded", which makes a later onActivityCreated start a new
     * search. Loads still running for the old results are cancelled, so none of their pages is
     * added. Sort choice and viewed ids are left alone.
     */
    private void resetDefaultState() {
        pageNumber = 1;
        isFailed = false;
        isLoadingMore = false;
        listedJobModels = null;
        if (loadInitialResultsAsync != null) {
            loadInitialResultsAsync.cancel(true);
        }
        if (loadMoreResultsAsync != null) {
            loadMoreResultsAsync.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // load the user if needed
        if(SocratesApp.checkAndLoadUser(getSherlockActivity())) {
            // show push notification opt-in dialog if needed
            displayPushNotificationOptInDialog();
        }

        // restart "load more" load if it was not finished before
        if (isLoadingMore) {
            // pageNumber only advances on success, so the restarted task asks again for the page
            // that was interrupted.
            loadMoreResultsAsync = new LoadMoreResultsAsync(this, searchCriteria, pageNumber, sortParam, sortDirection);
            loadMoreResultsAsync.execute();
        }

        // restart the first page load if onPause or onStop cancelled it before it finished
        if (loadInitialResultsAsync != null && loadInitialResultsAsync.isCancelled() && listedJobModels == null && !isFailed) {
            loadInitialResultsAsync = new LoadInitialResultsAsync(this, searchCriteria, pageNumber, sortParam, sortDirection);
            loadInitialResultsAsync.execute();
        }
        
        // show first run dialogs if needed (privacy policy, what's new)
        showFirstRunDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes every key that onCreateView reads back on restore.
        outState.putInt("pageNumber", pageNumber);
        outState.putBoolean("isFailed", isFailed);
        outState.putBoolean("isLoadingMore", isLoadingMore);
        // The cast holds only when the list is an ArrayList, such as the list returned by the
        // loader.
        outState.putParcelableArrayList("listedJobModels", (ArrayList<? extends android.os.Parcelable>) listedJobModels);
        outState.putString("sortParam", sortParam);
        outState.putString("sortDirection", sortDirection);
        outState.putInt("selectedIndex", selectedIndex);
        outState.putParcelable("searchCriteria", searchCriteria);
        outState.putSerializable("viewedJobs", viewedJobSearchResults);
        outState.putSerializable("sentJobs", sentViewedJobSearchResults);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelled here and in onStop and onDestroy. Cancelling a finished task has no effect;
        // onResume starts an unfinished load again.
        if (loadInitialResultsAsync != null) {
            loadInitialResultsAsync.cancel(true);
        }
        if (loadMoreResultsAsync != null) {
            loadMoreResultsAsync.cancel(true);
        }

        // Each dialog is also nulled, so that the first-run checks in onResume build it again if
        // it is still needed.
        if (privacyDialog != null && privacyDialog.isShowing()) {
            privacyDialog.dismiss();
            privacyDialog = null;
        }
        if (notificationsDialog != null && notificationsDialog.isShowing()) {
            notificationsDialog.dismiss();
            notificationsDialog = null;
        }
        if (whatsNewDialog != null && whatsNewDialog.isShowing()) {
            whatsNewDialog.dismiss();
            whatsNewDialog = null;
        }
    }

    /**
     * Uses the same grouping-value test that chooses the company header format.
     */
    public boolean isCompanyJobResults() {
        return searchCriteria != null && !Utility.isStringNullOrEmpty(searchCriteria.getGroupingValue());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.job_results_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.jr_button_sort) {
            SocratesApp.logFlurry("Job Results - Clicked Sort");
            // The dialog is built once per view, so the saved or last chosen row is checked again
            // before every showing.
            sortDialog.getListView().setItemChecked(selectedIndex, true);
            sortDialog.show();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on an OK result from job details that carries a model. An existing adapter is
        // asked to update that model, and with no adapter a new one is built over the current
        // list.
        if (requestCode == JOB_DETAILS_CODE && resultCode == Activity.RESULT_OK && data != null) {
            ListedJobModel listedJobModel = data.getParcelableExtra("listedJobModel");
            if (listedJobModel != null) {
                if (getListAdapter() == null) {
                    setListAdapter(getNewJobListAdapter());
                } else {
                    ((JobListAdapter) getListAdapter()).update(listedJobModel);
                }
            }
        }
    }

    /**
     * Loads the first page. It is static and holds the fragment only through a WeakReference, so a
     * running load does not keep the fragment alive, and it stops calling back once the fragment
     * is collected. Criteria, page and sort are fixed at construction.
     */
    private static class LoadInitialResultsAsync extends AsyncTask<Bundle, Void, ListedJobLoader.JobSearchResult> {

        private WeakReference<JobResultsFragment> caller;
        private SearchCriteriaModel searchCriteria;
        private int pageNumber;
        private String sortParam;
        private String sortDirection;

        public LoadInitialResultsAsync(JobResultsFragment fragment, SearchCriteriaModel searchCriteria, int pageNumber, String sortParam, String sortDirection) {
            caller = new WeakReference<>(fragment);
            this.searchCriteria = searchCriteria;
            this.pageNumber = pageNumber;
            this.sortParam = sortParam;
            this.sortDirection = sortDirection;
        }

        protected void onPreExecute() {
            JobResultsFragment fragment = caller.get();
            if (fragment != null) {
                fragment.showLoadingMessage();
            }
        }

        protected ListedJobLoader.JobSearchResult doInBackground(Bundle... params) {
            // Runs off the main thread. A null result is handed on as it is, and setInitialJobList
            // treats it as a failure.
            return ListedJobLoader.load(searchCriteria, pageNumber, sortParam, sortDirection, true);
        }

        protected void onPostExecute(ListedJobLoader.JobSearchResult param) {
            JobResultsFragment fragment = caller.get();
            if (fragment != null) {
                // The loading view is hidden before the result is applied, and setInitialJobList
                // hides it again when the activity is still attached.
                fragment.hideLoadingMessage();
                fragment.setInitialJobList(param);
            }
        }
    }

    /**
     * The limit is the smaller of the reported total and the limit_results resource. Example: a
     * total of 57 with a limit of 100 stops at 57 rows, and a total of 500 stops at 100. With no
     * list or no criteria, the result is false.
     */
    private boolean isMaxReached() {
        boolean result = false;
        if (listedJobModels != null && searchCriteria != null) {
            int max = Math.min(searchCriteria.getTotalCount(), getResources().getInteger(R.integer.limit_results));
            if (listedJobModels.size() >= max) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Same as the two-argument form with no keywords or location to prefill.
     */
    public void showSearchDialogIfNeeded() {
        showSearchDialogIfNeeded(null, null);
    }

    /**
     * Asks the host activity to open the search dialog only when there are no criteria, the
     * privacy policy is accepted, the what's-new dialog has been shown and the drawer is closed,
     * so first-run dialogs always come first. The loading footer is hidden because no search will
     * run.
     */
    public void showSearchDialogIfNeeded(String keywords, String location) {
        if (searchCriteria == null
                && AppPreferences.getUserAcceptedPrivacyPolicy(getSherlockActivity())
                && AppPreferences.getDidShowWhatsNewDialog(getSherlockActivity())
                && !((CBActivity)getSherlockActivity()).isDrawerOpen()) {
            getView().findViewById(R.id.jr_footer_loading).setVisibility(View.GONE);
            ((CBActivity)getSherlockActivity()).showSearchDialog(keywords, location);
        }
    }

    /**
     * Loads the next page in the same way as LoadInitialResultsAsync and appends it through
     * addJobsToList. It also brackets the load with isLoadingMore so that an interrupted load can
     * be restarted.
     */
    private static class LoadMoreResultsAsync extends AsyncTask<Bundle, Void, ListedJobLoader.JobSearchResult> {

        private WeakReference<JobResultsFragment> caller;
        private SearchCriteriaModel searchCriteria;
        private int pageNumber;
        private String sortParam;
        private String sortDirection;

        public LoadMoreResultsAsync(JobResultsFragment fragment, SearchCriteriaModel searchCriteria, int pageNumber, String sortParam, String sortDirection) {
            caller = new WeakReference<>(fragment);
            this.searchCriteria = searchCriteria;
            this.pageNumber = pageNumber;
            this.sortParam = sortParam;
            this.sortDirection = sortDirection;
        }

        protected void onPreExecute() {
            JobResultsFragment fragment = caller.get();
            if (fragment != null) {
                fragment.setIsLoadingMore(true);
            }
        }

        protected ListedJobLoader.JobSearchResult doInBackground(Bundle... params) {
            return ListedJobLoader.load(searchCriteria, pageNumber, sortParam, sortDirection, true);
        }

        protected void onPostExecute(ListedJobLoader.JobSearchResult param) {
            JobResultsFragment fragment = caller.get();
            // Skips the result when the fragment is gone or detached, and in that case
            // isLoadingMore also stays as it was.
            if (fragment != null && fragment.getSherlockActivity() != null) {
                if (param != null) {
                    fragment.addJobsToList(param.getJobResults());
                } else {
                    // A null result is passed on as a null list, which addJobsToList treats as a
                    // failure that ends paging.
                    fragment.addJobsToList(null);
                }
                fragment.setIsLoadingMore(false);
            }
        }
    }

    /**
     * Does nothing while the privacy dialog is showing. Until the policy is accepted, a dialog
     * that cannot be cancelled asks for acceptance, and accepting records the choice and moves on
     * to what's new. Once the policy is accepted, what's new is shown until its preference is set.
     */
    private void showFirstRunDialog() {
        if (privacyDialog == null || !privacyDialog.isShowing()) {
            boolean privacyAccepted = AppPreferences.getUserAcceptedPrivacyPolicy(getSherlockActivity());
            boolean didShowWhatsNewDialog = AppPreferences.getDidShowWhatsNewDialog(getSherlockActivity());
            if (!privacyAccepted) {
                privacyDialog = new AlertDialog.Builder(getSherlockActivity())
                        .setMessage(Html.fromHtml(String.format(getString(R.string.privacy_agreement),SocratesApp.getSiteId())))
                        .setTitle(getString(R.string.privacy_dialog_title))
                        .setCancelable(false)
                        .setPositiveButton(R.string.privacy_ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // set the privacy policy preference
                                AppPreferences.setUserAcceptedPrivacyPolicy(getSherlockActivity(), true);
                                // log that the user accepted the privacy policy
                                SocratesApp.logFlurry("Main - Privacy Accepted");
                                displayWhatsNewDialog();
                            }
                        })
                        .create();
                privacyDialog.show();
                // The message view is looked up after show(), once the dialog's content exists, so
                // that links in the HTML message respond to taps.
                TextView message = (TextView)privacyDialog.findViewById(android.R.id.message);
                message.setMovementMethod(LinkMovementMethod.getInstance());

            } else if (!didShowWhatsNewDialog) {
                displayWhatsNewDialog();
            }
        }
    }

    /**
     * Called from onResume only when checkAndLoadUser returns true. It asks only after what's new
     * has been shown, and only once, because both buttons record that the question was asked.
     */
    private void displayPushNotificationOptInDialog() {
        if ((notificationsDialog == null || !notificationsDialog.isShowing()) && (AppPreferences.getDidShowWhatsNewDialog(getSherlockActivity()))) {
            boolean askedUserAlready = AppPreferences.getAskedUserToOptInToPushNotifcations(getSherlockActivity());
            if (!askedUserAlready) {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(getSherlockActivity());
                builder.setCancelable(false);
                builder.setMessage(getString(R.string.push_notification_opt_in_message));
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SocratesApp.logFlurry("Main - User Opted In To Push");
                        optInUserToPushNotifications();
                    }
                });
                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SocratesApp.logFlurry("Main - User Opted Out Of Push");
                        optOutUserToPushNotifications();
                        dialog.cancel();
                    }
                });
                notificationsDialog = builder.create();
                notificationsDialog.show();
            }
        }
    }

    /**
     * Shows nothing when the text resource is empty. The tag lookup keeps a second copy from being
     * added while one is present, and the transaction goes on the back stack. This method does not
     * record that the dialog was shown.
     */
    private void displayWhatsNewDialog() {
        String whatsNewText = getString(R.string.whats_new_276);
        if (!Utility.isStringNullOrEmpty(whatsNewText)) { // skip displaying the dialog if there's no content
            Fragment prev = getSherlockActivity().getSupportFragmentManager().findFragmentByTag("whatsNewDialog");
            if (prev == null) {
                // Create and show the dialog
                FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
                ft.addToBackStack(null);
                WhatsNewFragment.newInstance().show(ft, "whatsNewDialog");
            }
        }
    }

    /**
     * Marks the question as asked and turns both notification preferences off before disabling
     * push.
     */
    private void optOutUserToPushNotifications() {
        // user opted out
        AppPreferences.setAskedUserToOptInToPushNotifcations(getSherlockActivity(), true);
        AppPreferences.setUserIsOptedInToAfterApplyNotifications(getSherlockActivity(), false);
        AppPreferences.setUserIsOptedInToApplicationViewedNotifications(getSherlockActivity(), false);
        Utility.disablePushNotifications();

        SocratesApp.log("Main - Notifications Disabled");
    }

    /**
     * Marks the question as asked and turns both notification preferences on before enabling push.
     */
    private void optInUserToPushNotifications() {
        // user opted in
        AppPreferences.setAskedUserToOptInToPushNotifcations(getSherlockActivity(), true);
        AppPreferences.setUserIsOptedInToAfterApplyNotifications(getSherlockActivity(), true);
        AppPreferences.setUserIsOptedInToApplicationViewedNotifications(getSherlockActivity(), true);
        Utility.enablePushNotifications();

        SocratesApp.log("Main - Notifications Enabled");
    }

    /**
     * Starts the next page load once the last visible row comes within the threshold of the end.
     * The total includes the header and footer rows. Example: threshold 5 with 27 rows in all,
     * first visible 18 and 5 visible gives 23, which is at least 22, so a load starts.
     */
    private void setOnScrollListener() {
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load the next page once the threshold is passed, unless a load is already running
                if (!isDetached() && (loadMoreResultsAsync == null || loadMoreResultsAsync.getStatus() != AsyncTask.Status.RUNNING)) {
                    int lastVisibleItem = visibleItemCount + firstVisibleItem;
                    int threshold = SocratesApp.getAppResources().getInteger(R.integer.load_more_results_threshold);
                    if (lastVisibleItem >= totalItemCount - threshold) {
                        SocratesApp.logFlurry("Job Results - Scrolled Past Threshold");
                        loadMoreResultsAsync = new LoadMoreResultsAsync(JobResultsFragment.this, searchCriteria, pageNumber, sortParam, sortDirection);
                        loadMoreResultsAsync.execute();
                    }
                }
            }
        });
    }

    /**
     * Ends paging after the limit is reached or a load fails. The null check covers a list view
     * that is already gone.
     */
    private void removeOnScrollListener() {
         if (getListView() != null) {
            getListView().setOnScrollListener(null);
        }
    }

    private void setIsLoadingMore(boolean value) {
        isLoadingMore = value;
    }

    private void showLoadingMessage() {
        if (getView() != null) {
            getView().findViewById(R.id.jr_loading).setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadingMessage() {
        if (getView() != null) {
            getView().findViewById(R.id.jr_loading).setVisibility(View.GONE);
        }
    }

    /**
     * On success, marks the new jobs, appends them to the list the adapter reads, refreshes the
     * list, ends paging at the limit and advances pageNumber. A null list counts as failure: it
     * sets isFailed, stops paging and shows the same end footer used at the limit.
     */
    private void addJobsToList(List<ListedJobModel> jobModels) {
        if (getSherlockActivity() != null) {
            if (jobModels != null) {
                SocratesApp.logFlurry("Job Results - Additional Load Success");

                // set the markers of the loaded jobs
                ListedJobLoader.setListedJobMarkers(getSherlockActivity(), jobModels);

                // add the models to the adapter and notify the list view that the adapter has changed
                if (listedJobModels != null) {
                    listedJobModels.addAll(jobModels);
                    ((JobListAdapter) getListAdapter()).notifyDataSetChanged();
                }

                // check max reached
                if (isMaxReached()) {
                    SocratesApp.logFlurry("Job Results - Additional Load Max Reached");
                    getView().findViewById(R.id.jr_footer_loading).setVisibility(View.GONE);
                    getView().findViewById(R.id.jr_footer_end_of_results).setVisibility(View.VISIBLE);
                    removeOnScrollListener();
                }
                pageNumber++;
            } else {
                SocratesApp.logFlurry("Job Results - Additional Load Failure");

                isFailed = true;
                removeOnScrollListener();
                getView().findViewById(R.id.jr_footer_loading).setVisibility(View.GONE);
                getView().findViewById(R.id.jr_footer_end_of_results).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Applies the first page. A null result or a null job list counts as failure. A non-empty list
     * gets the adapter, the header and paging from page 2 on. An empty list opens the location
     * suggestions when there are any, and otherwise shows the "none found" view.
     */
    private void setInitialJobList(ListedJobLoader.JobSearchResult jobSearchResult) {
        if (getSherlockActivity() != null) {
            getView().findViewById(R.id.jr_loading).setVisibility(View.GONE);
            List<ListedJobModel> jobResults = null;
            List<String> locationSuggestions = null;
            if (jobSearchResult != null) {
                jobResults = jobSearchResult.getJobResults();
                locationSuggestions = jobSearchResult.getLocationSuggestions();
            }

            if (jobResults != null) {
                // set the markers of the loaded jobs
                ListedJobLoader.setListedJobMarkers(getSherlockActivity(), jobResults);

                // An empty list is stored too, so that on recreation onActivityCreated shows the
                // "none found" view instead of searching again.
                listedJobModels = jobResults;
                if (listedJobModels.size() > 0) {
                    SocratesApp.logFlurry("Job Results - Initial Load Success With Results");

                    setListAdapter(getNewJobListAdapter());
                    getListView().setVisibility(View.VISIBLE);

                    // show results header
                    getView().findViewById(R.id.jr_header_container).setVisibility(View.VISIBLE);
                    TextView headerText = (TextView) getView().findViewById(R.id.jr_header_text);

                    // fill results header
                    String location = searchCriteria.getLocation();
                    if (Utility.isStringNullOrEmpty(location)) {
                        location = getString(R.string.sr_criteria_display_all_locations);
                    }
                    if (!Utility.isStringNullOrEmpty(searchCriteria.getGroupingValue())) {
                        headerText.setText(Html.fromHtml(String.format(
                                getString(R.string.jr_header_jobs_found_for_company),
                                searchCriteria.getTotalCount(),
                                searchCriteria.getKeyword(),
                                searchCriteria.getCompany(),
                                location)));
                    } else {
                        headerText.setText(Html.fromHtml(String.format(
                                getString(R.string.jr_header_jobs_found),
                                searchCriteria.getTotalCount(),
                                searchCriteria.getKeyword(),
                                location)));
                    }

                    // update UI
                    if (isMaxReached()) {
                        getView().findViewById(R.id.jr_footer_loading).setVisibility(View.GONE);
                        getView().findViewById(R.id.jr_footer_end_of_results).setVisibility(View.VISIBLE);
                    } else {
                        setOnScrollListener();
                    }
                    // Advances from 1 to 2, so the first scroll-triggered load asks for the second
                    // page.
                    pageNumber++;

                } else if (locationSuggestions != null && locationSuggestions.size() > 0) {
                    SocratesApp.logFlurry("Job Results - Initial Load Success No Results - Showed Location Suggestions");
                    showLocationSuggestionsDialog(locationSuggestions);
                } else {
                    SocratesApp.logFlurry("Job Results - Initial Load Success No Results");
                    getSherlockActivity().findViewById(R.id.jr_none).setVisibility(View.VISIBLE);
                }

            } else {
                SocratesApp.logFlurry("Job Results - Initial Load Failure");
                isFailed = true;
                getSherlockActivity().findViewById(R.id.jr_none).setVisibility(View.VISIBLE);
            }
        }
    }
}
