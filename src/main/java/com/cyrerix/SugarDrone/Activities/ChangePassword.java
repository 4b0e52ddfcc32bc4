package com.cyrerix.SugarDrone.Activities;

import android.support.v4.app.Fragment;

import com.cyrerix.SugarDrone.Fragments.ChangePasswordFragment;
import com.cyrerix.SugarDrone.R;

public class ChangePassword extends CBActivity
{

	@Override
	protected int getContentViewId ()
	{
		return R.layout.single_pane_activity_without_ad;
	}

	@Override
	protected Fragment getFragmentInstance ()
	{
		// The fragment reads "oldPassword" (set after a sign-in with a temporary password) from
		// its arguments, so the intent extras become the arguments.
		ChangePasswordFragment fragment = ChangePasswordFragment.newInstance();
		fragment.setArguments(getIntent().getExtras());
		return fragment;
	}

}
