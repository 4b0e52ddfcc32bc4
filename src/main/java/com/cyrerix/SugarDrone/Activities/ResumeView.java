/*
 * Shows one resume, parcelled under listedResumeModel in the intent, in ResumeViewFragment inside
 * the single-pane layout without an ad.
 */
package com.cyrerix.SugarDrone.Activities;

import android.support.v4.app.Fragment;

import com.cyrerix.SugarDrone.Fragments.ResumeViewFragment;
import com.cyrerix.SugarDrone.Models.ListedResumeModel;
import com.cyrerix.SugarDrone.R;

public class ResumeView extends CBActivity
{
	@Override
	protected int getContentViewId ()
	{
		return R.layout.single_pane_activity_without_ad;
	}

	@Override
	protected Fragment getFragmentInstance ()
	{
		ListedResumeModel listedResumeModel = getIntent().getParcelableExtra("listedResumeModel");
		return ResumeViewFragment.newInstance(listedResumeModel);
	}
}
