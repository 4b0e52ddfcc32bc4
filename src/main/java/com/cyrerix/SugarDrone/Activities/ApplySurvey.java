/*
 * Hosts ApplySurveyFragment in the single-pane layout for the applied job parcelled under
 * appliedJob, which is null if the intent lacks it.
 */
package com.cyrerix.SugarDrone.Activities;

import android.support.v4.app.Fragment;

import com.cyrerix.SugarDrone.Fragments.ApplySurveyFragment;
import com.cyrerix.SugarDrone.Models.ListedSavedJobModel;
import com.cyrerix.SugarDrone.R;

public class ApplySurvey extends CBActivity
{

	@Override
	protected int getContentViewId ()
	{
		return R.layout.single_pane_activity_without_ad;
	}

	@Override
	protected Fragment getFragmentInstance ()
	{
		ListedSavedJobModel listedSavedJobModel = getIntent().getParcelableExtra("appliedJob");
		return ApplySurveyFragment.newInstance(listedSavedJobModel);
	}
}
