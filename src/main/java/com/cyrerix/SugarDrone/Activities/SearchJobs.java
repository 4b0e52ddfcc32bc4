/*
 * Opens SearchJobsFragment with two empty-string arguments whatever the intent holds, and tracks
 * itself as JobSearch.
 */
package com.cyrerix.SugarDrone.Activities;

import android.support.v4.app.Fragment;

import com.cyrerix.SugarDrone.Fragments.SearchJobsFragment;
import com.cyrerix.SugarDrone.R;

public class SearchJobs extends CBActivity
{

	@Override
	protected int getContentViewId ()
	{
		return R.layout.single_pane_activity_without_ad;
	}

	@Override
	protected Fragment getFragmentInstance ()
	{
		return SearchJobsFragment.newInstance("", "");
	}

	@Override
	protected String getActivityNameForTracking ()
	{
		return "JobSearch";
	}

}
