/*
 * Builds AppliedJobsFragment from an optional list of applied jobs and a notification flag found
 * in the intent, and marks the app start as the apply-survey local notification when that flag is
 * true.
 */
package com.cyrerix.SugarDrone.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cyrerix.SugarDrone.Fragments.AppliedJobsFragment;
import com.cyrerix.SugarDrone.Models.ListedSavedJobModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;

import java.util.List;

public class AppliedJobs extends CBActivity
{
	@Override
	protected int getContentViewId ()
	{
		return R.layout.list_without_ad;
	}

	@Override
	protected Fragment getFragmentInstance ()
	{
		boolean isFromNotification = false;
		Bundle extras = getIntent().getExtras();
		List<ListedSavedJobModel> listedJobModels = null;

		if (extras != null)
		{
			// Without this key the list stays null, so the fragment receives null rather than an
			// empty list.
			if (extras.containsKey("listedJobModels")) listedJobModels = extras.getParcelableArrayList("listedJobModels");

			if (extras.containsKey("isFromNotification"))
			{
				isFromNotification = extras.getBoolean("isFromNotification");
				if (isFromNotification) SocratesApp.setAppStartType(SocratesApp.AppStartType.ApplySurveyLocalNotification);
			}
		}

		return AppliedJobsFragment.newInstance(listedJobModels, isFromNotification);
	}
}
