/*
 * Hosts SavedJobsFragment, built without arguments, in the list layout without an ad.
 */
package com.cyrerix.SugarDrone.Activities;

import android.support.v4.app.Fragment;

import com.cyrerix.SugarDrone.Fragments.SavedJobsFragment;
import com.cyrerix.SugarDrone.R;

public class SavedJobs extends CBActivity
{

	@Override
	protected int getContentViewId ()
	{
		return R.layout.list_without_ad;
	}

	@Override
	protected Fragment getFragmentInstance ()
	{
		return SavedJobsFragment.newInstance();
	}
}
