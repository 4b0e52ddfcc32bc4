/*
 * Shows one job's details as a bar of child-fragment tabs: job details, company details (only for
 * some jobs) and similar jobs. The job model comes from the arguments or from saved state, and a
 * copy goes into each tab's argument bundle. After the tabs are added, the tab bar is moved into a
 * horizontal scroll view. Menu actions for email, SMS and Facebook, and any activity results, go
 * to the job-details child fragment, which is found by its "jobDetails" tab tag.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cyrerix.SugarDrone.Models.JobModel;
import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.Utility;

public class JobDetailsTabs extends CBFragment {
    /**
     * Built fresh in each onCreateView and cleared in onDestroyView, so it is null while the
     * fragment has no view.
     */
    private FragmentTabHost fragmentTabHost;

    /**
     * The job being shown. It may be a plain JobModel or a ListedJobModel, and only a
     * ListedJobModel can earn the company tab.
     */
    private JobModel listedJobModel;

    /**
     * The job is stored under "listedJobModel", the same key that onCreateView and
     * onSaveInstanceState use, so it survives the fragment being recreated.
     */
    public static JobDetailsTabs newInstance(JobModel listedJobModel) {
        JobDetailsTabs fragment = new JobDetailsTabs();

        Bundle args = new Bundle();
        args.putParcelable("listedJobModel", listedJobModel);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the job-details menu does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // On first creation the job comes from the newInstance arguments. After recreation it
        // comes from the copy written in onSaveInstanceState.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                listedJobModel = args.getParcelable("listedJobModel");
            }

            if (listedJobModel != null) {
                SocratesApp.log("Job DID: " + listedJobModel.getDid());
            }
        } else {
            listedJobModel = savedInstanceState.getParcelable("listedJobModel");
        }

        // Prepare job details tab
        Bundle jobDetailsArgs = new Bundle();
        jobDetailsArgs.putParcelable("listedJobModel", listedJobModel);

        // Prepare company details tab
        Bundle companyDetailsArgs = new Bundle();
        companyDetailsArgs.putParcelable("listedJobModel", listedJobModel);

        // Prepare recommended jobs tab
        Bundle similarJobsArgs = new Bundle();
        // The similar-jobs tab gets the job under a different key from the other two tabs, so its
        // fragment must read that key.
        similarJobsArgs.putParcelable("similarToListedJobModel", listedJobModel);

        // Inflate the tabs
        fragmentTabHost = (FragmentTabHost) LayoutInflater.from(
                getSherlockActivity()).inflate(R.layout.fragment_tab_host, null);
        // setup must run before any addTab. Using the child fragment manager nests the tab
        // fragments in this one, which is where the tag lookups below search.
        fragmentTabHost.setup(getSherlockActivity(), getChildFragmentManager(), R.id.realtabcontent);

        // Show the tab indicator
        final View jobDetailsTabView = createTabView(fragmentTabHost.getContext(),
                getString(R.string.job_details_title));
        final View companyDetailsTabView = createTabView(fragmentTabHost.getContext(),
                getString(R.string.company_details_title));
        final View similarJobsTabView = createTabView(fragmentTabHost.getContext(),
                getString(R.string.jd_button_similar));

        // Each tab tag also becomes the tag of that tab's fragment. "jobDetails" is the tag that
        // onOptionsItemSelected and onActivityResult look up.
        TabHost.TabSpec jobDetailsSpec = fragmentTabHost.newTabSpec("jobDetails")
                .setIndicator(jobDetailsTabView)
                .setContent(new TabHost.TabContentFactory() {
                    @Override
                    public View createTabContent(String tag) {
                        return jobDetailsTabView;
                    }
                });
        TabHost.TabSpec companyDetailsSpec = fragmentTabHost.newTabSpec("companyDetails")
                .setIndicator(companyDetailsTabView)
                .setContent(new TabHost.TabContentFactory() {
                    @Override
                    public View createTabContent(String tag) {
                        return companyDetailsTabView;
                    }
                });
        TabHost.TabSpec similarJobsSpec = fragmentTabHost.newTabSpec("similarJobs")
                .setIndicator(similarJobsTabView)
                .setContent(new TabHost.TabContentFactory() {
                    @Override
                    public View createTabContent(String tag) {
                        return similarJobsTabView;
                    }
                });

        // Added first, so job details is the tab shown when the host first appears.
        fragmentTabHost.addTab(jobDetailsSpec, JobDetailsFragment.class, jobDetailsArgs);

        // Only show the company details tab for listed jobs that have a company DID.
        if (listedJobModel instanceof ListedJobModel &&
                !Utility.isStringNullOrEmpty(((ListedJobModel) listedJobModel).getCompanyDid())) {
            // For example, a plain JobModel, or a ListedJobModel whose company DID is null or
            // empty, gives only two tabs: job details and similar jobs.
            fragmentTabHost.addTab(companyDetailsSpec, CompanyDetailsFragment.class, companyDetailsArgs);
        }

        fragmentTabHost.addTab(similarJobsSpec, RecommendedJobsFragment.class, similarJobsArgs);

        // Wrap the tab bar in a horizontal scroll view so it can scroll
        final TabWidget tabWidget = (TabWidget)fragmentTabHost.findViewById(android.R.id.tabs);
        // The tab widget's parent is cast to a LinearLayout. The scroll view is added back at
        // index 0 so the tab bar stays above the tab content.
        final LinearLayout tabLayout = (LinearLayout)tabWidget.getParent();
        if (tabLayout != null) {
            tabLayout.removeView(tabWidget);
            HorizontalScrollView hscroll = new HorizontalScrollView(getSherlockActivity());
            // Fill viewport stretches the tabs to full width when they fit; when they are wider
            // than the screen, the bar scrolls instead.
            hscroll.setFillViewport(true);
            hscroll.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            tabLayout.addView(hscroll, 0);
            hscroll.addView(tabWidget);
            hscroll.setHorizontalScrollBarEnabled(false);
        }

        return fragmentTabHost;
    }

    /**
     * Each call inflates a new tab_host layout with no parent, so every tab gets its own indicator
     * view. Only the tabsText label is set.
     */
    private static View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_host, null);

        TextView tabText = (TextView) view.findViewById(R.id.tabsText);
        tabText.setText(text);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.job_details_more, menu);

        // Checks for SMS availability...
        MenuItem smsItem = menu.findItem(R.id.jd_button_sms);
        TelephonyManager mgr =
                (TelephonyManager) getSherlockActivity().
                        getSystemService(Context.TELEPHONY_SERVICE);

        // ... by using Telephony manager
        if (smsItem != null && mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // Phone type NONE means the device has no telephony radio, so the SMS item is hidden;
            // any other type shows it. The null checks cover a menu without that item.
            smsItem.setVisible(false);
        } else if (smsItem != null) {
            smsItem.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share only logs and is still reported as handled. Ids not matched here go to the
        // superclass.
        boolean result = true;

        // Found by the "jobDetails" tab tag. The email, SMS and Facebook branches call straight
        // into this fragment.
        JobDetailsFragment fragment =
                (JobDetailsFragment)getChildFragmentManager().
                        findFragmentByTag("jobDetails");

        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.jd_button_share) {
            SocratesApp.logFlurry("Job Details - Share Menu Item Clicked");
        } else if (itemId == R.id.jd_button_email) {
            SocratesApp.logFlurry("Job Details - Email Menu Item Clicked");
            fragment.showEmailDialog();
        } else if (itemId == R.id.jd_button_sms) {
            SocratesApp.logFlurry("Job Details - SMS Menu Item Clicked");
            fragment.showSMSDialog();
        } else if (itemId == R.id.jd_button_facebook) {
            SocratesApp.logFlurry("Job Details - Facebook Menu Item Clicked");
            fragment.showFacebookShareDialog();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the saved-state branch in onCreateView, which reads this key back.
        outState.putParcelable("listedJobModel", listedJobModel);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forward the result to the job details tab
        JobDetailsFragment jobDetailsFragment =
                (JobDetailsFragment) getChildFragmentManager().findFragmentByTag("jobDetails");

        // If no child fragment has the "jobDetails" tag, the result is dropped.
        if (jobDetailsFragment != null) {
            jobDetailsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Lets go of the tab host along with the view, because the fragment instance can outlive
        // its views.
        fragmentTabHost = null;
    }
}
