/*
 * Shows AppliedJobDetailsFragment for one applied job taken from the intent, and when it was
 * launched from a notification, records that as the app's start type before building the fragment.
 */
package com.cyrerix.SugarDrone.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cyrerix.SugarDrone.Fragments.AppliedJobDetailsFragment;
import com.cyrerix.SugarDrone.Models.ListedSavedJobModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;

public class AppliedJobDetails extends CBActivity
{
	@Override
	protected int getContentViewId ()
	{
		return R.layout.single_pane_activity_without_ad;
	}

	@Override
	protected Fragment getFragmentInstance ()
	{
		boolean isFromNotification = false;
		Intent myIntent = getIntent();
		Bundle extras = myIntent.getExtras();
		ListedSavedJobModel listedSavedJobModel = myIntent.getParcelableExtra("appliedJob");

		// Only a key that is present and set to true marks the start as the apply-survey local
		// notification; a false value is still passed to the fragment but leaves the start type
		// alone.
		if (extras != null && extras.containsKey("isFromNotification"))
		{
			isFromNotification = extras.getBoolean("isFromNotification");
			if (isFromNotification) SocratesApp.setAppStartType(SocratesApp.AppStartType.ApplySurveyLocalNotification);
		}

		return AppliedJobDetailsFragment.newInstance(listedSavedJobModel, isFromNotification);
	}
}
