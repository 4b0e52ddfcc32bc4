/*
 * Hosts RegisteredApplyFragment for one job, its description, a screener flag and a blank
 * application, all read from the intent, and tracks itself as ApplyRegistered.
 */
package com.cyrerix.SugarDrone.Activities;

import android.support.v4.app.Fragment;

import com.cyrerix.SugarDrone.Fragments.RegisteredApplyFragment;
import com.cyrerix.SugarDrone.Models.BlankApplicationModel;
import com.cyrerix.SugarDrone.Models.JobModel;
import com.cyrerix.SugarDrone.R;

public class RegisteredApplyActivity extends CBActivity
{

	@Override
	protected int getContentViewId ()
	{
		return R.layout.single_pane_activity_without_ad;
	}

	@Override
	protected Fragment getFragmentInstance ()
	{
		JobModel listedJobModel = getIntent().getParcelableExtra("listedJobModel");
		String jobDescription = getIntent().getStringExtra("jobDescription");
		// Unlike the other extras, a missing hasScreener defaults to true, so a caller must send
		// false explicitly to mark a job as having no screener.
		boolean hasScreener = getIntent().getBooleanExtra("hasScreener", true);
		BlankApplicationModel blankApplicationModel = getIntent().getParcelableExtra("blankApplication");

		return RegisteredApplyFragment.newInstance(listedJobModel, jobDescription, hasScreener, blankApplicationModel);
	}

	@Override
	protected String getActivityNameForTracking ()
	{
		return "ApplyRegistered";
	}

}
