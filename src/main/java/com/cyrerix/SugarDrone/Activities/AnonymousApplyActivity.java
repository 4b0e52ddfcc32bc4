/*
 * Hosts AnonymousApplyFragment for one job, passing it the job and the blank application parcelled
 * into the launch intent, and reports itself as ApplyAnonymous for tracking.
 */
package com.cyrerix.SugarDrone.Activities;

import android.support.v4.app.Fragment;

import com.cyrerix.SugarDrone.Fragments.AnonymousApplyFragment;
import com.cyrerix.SugarDrone.Models.BlankApplicationModel;
import com.cyrerix.SugarDrone.Models.JobModel;
import com.cyrerix.SugarDrone.R;

public class AnonymousApplyActivity extends CBActivity
{

	@Override
	protected int getContentViewId ()
	{
		return R.layout.single_pane_activity_without_ad;
	}

	@Override
	protected Fragment getFragmentInstance ()
	{
		// Either extra comes back null when it is absent, and that null is passed straight to the
		// fragment.
		JobModel listedJobModel = getIntent().getParcelableExtra("listedJobModel");
		BlankApplicationModel blankApplicationModel = getIntent().getParcelableExtra("blankApplication");

		return AnonymousApplyFragment.newInstance(listedJobModel, blankApplicationModel);
	}

	@Override
	protected String getActivityNameForTracking ()
	{
		return "ApplyAnonymous";
	}

}
