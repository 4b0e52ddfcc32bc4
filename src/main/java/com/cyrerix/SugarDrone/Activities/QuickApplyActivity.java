/*
 * Passes a list of jobs, the previously applied job, a resume DID and a request XML string from
 * the intent to QuickApplyFragment, and names itself for tracking by whether a user is loaded.
 */
package com.cyrerix.SugarDrone.Activities;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.cyrerix.SugarDrone.Fragments.QuickApplyFragment;
import com.cyrerix.SugarDrone.Models.JobModel;
import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;

import java.util.ArrayList;

public class QuickApplyActivity extends CBActivity
{

	@Override
	protected int getContentViewId ()
	{
		return R.layout.single_pane_activity_without_ad;
	}

	@Override
	protected Fragment getFragmentInstance ()
	{
		Intent intent = getIntent();
		ArrayList<ListedJobModel> jobs = intent.getParcelableArrayListExtra("listedJobModels");
		JobModel listedJobModel = intent.getParcelableExtra("previousJob");
		String resumeDid = intent.getStringExtra("resumeDid");
		String requestXML = intent.getStringExtra("requestXML");
		return QuickApplyFragment.newInstance(jobs, listedJobModel, resumeDid, requestXML);
	}

	@Override
	protected String getActivityNameForTracking ()
	{
		// A true result from SocratesApp.checkAndLoadUser selects the registered name and anything
		// else selects the anonymous one, so the check runs again each time the name is requested.
		return SocratesApp.checkAndLoadUser(this) ? "ApplyQuickApplyRegistered" : "ApplyQuickApplyAnonymous";
	}
}
