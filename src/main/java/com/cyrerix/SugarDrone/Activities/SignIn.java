package com.cyrerix.SugarDrone.Activities;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.cyrerix.SugarDrone.Fragments.SignInTabs;
import com.cyrerix.SugarDrone.R;

public class SignIn extends CBActivity
{

	@Override
	protected int getContentViewId ()
	{
		return R.layout.single_pane_activity_without_ad;
	}

	@Override
	protected Fragment getFragmentInstance ()
	{
		// Reads no intent extras, so every launch builds the same fragment.
		return SignInTabs.newInstance();
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A code with a fragment index in its upper bits was already dispatched by super. Results of
		// requests started by the activity itself go to the tabs, which pass them to the sign-in tab.
		if ((requestCode >> 16) == 0) {
			Fragment signInTabs = getSupportFragmentManager().findFragmentById(R.id.left_pane_fragment_container);
			if (signInTabs != null) {
				signInTabs.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

}
