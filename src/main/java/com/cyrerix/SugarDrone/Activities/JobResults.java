package com.cyrerix.SugarDrone.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.MenuItem;
import com.cyrerix.SugarDrone.Fragments.JobResultsFragment;
import com.cyrerix.SugarDrone.Models.SearchCriteriaModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.Utility;

public class JobResults extends CBActivity
{
	@Override
	protected int getContentViewId ()
	{
		return R.layout.list_without_ad;
	}

	@Override
	protected String getFragmentTag ()
	{
		return "jobResults";
	}

	@Override
	protected Fragment getFragmentInstance ()
	{
		SearchCriteriaModel searchCriteriaModel = getIntent().getParcelableExtra("searchCriteria");
		boolean deepLinked = false;

		// A passed criteria model wins over any link data.
		if (searchCriteriaModel == null && this.getIntent().getData() != null)
		{
			SocratesApp.logFlurry("Job Results - Opened From Deep Link");
			deepLinked = true;
			String path = this.getIntent().getData().getPath();

			// For "/home" or "/" the criteria stay null and the drawer opens. Any other path
			// becomes a keyword and location search.
			if (!path.equals("/home") && !path.equals("/"))
			{
				String keywords = Utility.getKeywordsFromURI(this.getIntent().getData());
				String location = Utility.getLocationFromURI(this.getIntent().getData());

				searchCriteriaModel = new SearchCriteriaModel();
				// The country comes from the device's host site, not from the link.
				searchCriteriaModel.setCountry(Utility.getCountryCodeForHostSite(Utility.getDeviceHostSite()));
				searchCriteriaModel.setKeyword(keywords);
				searchCriteriaModel.setLocation(location);

				SocratesApp.setAppStartType(SocratesApp.AppStartType.JobResultsDeepLink);
			}
			else
			{
				openDrawer();
				SocratesApp.setAppStartType(SocratesApp.AppStartType.HomePageDeepLink);
			}
		}

		return JobResultsFragment.newInstance(searchCriteriaModel, deepLinked);
	}

	@Override
	protected void onNewIntent (Intent intent)
	{
		// The fragment is reused with the intent passed in here. The intent returned by
		// getIntent() is not replaced.
		super.onNewIntent(intent);

		JobResultsFragment jobResultsFragment = (JobResultsFragment) getSupportFragmentManager().findFragmentByTag("jobResults");
		Bundle extras = intent.getExtras();

		if (jobResultsFragment != null)
		{
			SearchCriteriaModel searchCriteriaModel = intent.getParcelableExtra("searchCriteria");

			// If they intend to do a new search, unpack their new criteria, replace the old criteria, do the new search
			if (searchCriteriaModel != null)
			{
				jobResultsFragment.setSearchCriteria(searchCriteriaModel);
				jobResultsFragment.doNewSearch();
			}
			// If fragment doesn't have any results yet or the search dialog was asked for, then show a new search dialog
			else if (!jobResultsFragment.hasResults() || (extras != null && extras.getBoolean("shouldShowSearchDialog")))
				showSearchDialog();
		}
	}

	@Override
	protected void onResumeFragments ()
	{
		// This runs after the fragments have resumed, so the fragment can safely show a dialog.
		super.onResumeFragments();

		JobResultsFragment jobResultsFragment = (JobResultsFragment) getSupportFragmentManager().findFragmentByTag("jobResults");

		// Let the fragment show a new search dialog if it needs one
		if (jobResultsFragment != null) jobResultsFragment.showSearchDialogIfNeeded();
	}

	@Override
	protected void onDrawerClosed ()
	{
		// The drawer of a first start holds the search dialog back; it opens once the drawer closes
		JobResultsFragment jobResultsFragment = (JobResultsFragment) getSupportFragmentManager().findFragmentByTag("jobResults");
		if (jobResultsFragment != null) jobResultsFragment.showSearchDialogIfNeeded();
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		int itemId = item.getItemId();
		JobResultsFragment jobResultsFragment = (JobResultsFragment) getSupportFragmentManager().findFragmentByTag("jobResults");

		// If this is a Company Job Results, go the activity underneath this one in the stack on the back button press
		if (itemId == android.R.id.home && jobResultsFragment != null && jobResultsFragment.isCompanyJobResults())
			onBackPressed();
		else
			return super.onOptionsItemSelected(item);

		return true;
	}

	@Override
	protected boolean isCurrentActivityATopLevelView ()
	{
		JobResultsFragment jobResultsFragment = (JobResultsFragment) getSupportFragmentManager().findFragmentByTag("jobResults");
		// A missing fragment counts as a top-level view.
		return jobResultsFragment == null || !jobResultsFragment.isCompanyJobResults(); // If this is not a company search result, it's a top level view
	}

	@Override
	protected void onResume ()
	{
		super.onResume();

		// If this is a Company Job Results, use the company title and put in the home button
		if (!isCurrentActivityATopLevelView())
		{
			setHomeButtonAsUp();
			getSupportActionBar().setTitle(R.string.company_job_results_title);
		}
		else
		// If this is a normal Job Results, use the job results title
			getSupportActionBar().setTitle(R.string.job_results_title);
	}

	@Override
	protected String getActivityNameForTracking ()
	{
		JobResultsFragment jobResultsFragment = (JobResultsFragment) getSupportFragmentManager().findFragmentByTag("jobResults");
		// A missing fragment is tracked as "JobResults".
		return jobResultsFragment != null && jobResultsFragment.isCompanyJobResults() ? "CompanyJobResults" : "JobResults";
	}
}
