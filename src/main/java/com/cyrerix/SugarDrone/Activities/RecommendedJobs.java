/*
 * Shows RecommendedJobsFragment for jobs similar to a job taken from the intent, along with two
 * survey flags, in the list layout.
 */
package com.cyrerix.SugarDrone.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cyrerix.SugarDrone.Fragments.RecommendedJobsFragment;
import com.cyrerix.SugarDrone.Models.JobModel;
import com.cyrerix.SugarDrone.R;

public class RecommendedJobs extends CBActivity
{
	@Override
	protected int getContentViewId ()
	{
		return R.layout.list_without_ad;
	}

	@Override
	protected Fragment getFragmentInstance ()
	{
		JobModel listedJobModel = getIntent().getParcelableExtra("similarToListedJobModel");
		boolean isFromSurvey = false;
		boolean isPositiveSurvey = false;
		Bundle extras = getIntent().getExtras();

		// Both flags stay false when there are no extras or the keys are missing; the similar-to
		// job is read outside this check and is null if it is missing.
		if (extras != null)
		{
			isFromSurvey = extras.getBoolean("fromSurvey");
			isPositiveSurvey = extras.getBoolean("positiveSurvey");
		}

		return RecommendedJobsFragment.newInstance(listedJobModel, isFromSurvey, isPositiveSurvey);
	}
}
