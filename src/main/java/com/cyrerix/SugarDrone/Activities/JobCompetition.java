/*
 * Opens JobCompetitionFragment for one job and application date read from the intent, in the list
 * layout, and marks the app start as an application-viewed push notification when the intent says
 * it came from one.
 */
package com.cyrerix.SugarDrone.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cyrerix.SugarDrone.Fragments.JobCompetitionFragment;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;

public class JobCompetition extends CBActivity
{

	@Override
	protected int getContentViewId ()
	{
		return R.layout.list_without_ad;
	}

	@Override
	protected Fragment getFragmentInstance ()
	{
		String jobDid = "";
		String jobTitle = "";
		String applicationDate = "";
		boolean isFromNotification = false;

		Bundle extras = getIntent().getExtras();

		if (extras != null)
		{
			// A missing key here yields null for each string and false for the flag, replacing the
			// empty-string defaults.
			jobDid = extras.getString("jobDid");
			jobTitle = extras.getString("jobTitle");
			applicationDate = extras.getString("applicationDate");
			isFromNotification = extras.getBoolean("isFromNotification");

			if (isFromNotification) SocratesApp.setAppStartType(SocratesApp.AppStartType.ApplicationViewedPushNotification);
		}

		return JobCompetitionFragment.newInstance(jobDid, jobTitle, applicationDate, isFromNotification);
	}

}
