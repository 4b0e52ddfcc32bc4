/*
 * Reads up to four launch options for adding a resume from the intent and hands them to
 * AddResumeFragment in the single-pane layout without an ad; the tracking name is fixed as
 * ResumeAdd.
 */
package com.cyrerix.SugarDrone.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cyrerix.SugarDrone.Fragments.AddResumeFragment;
import com.cyrerix.SugarDrone.Models.ListedResumeModel;
import com.cyrerix.SugarDrone.R;

public class AddResume extends CBActivity
{

	@Override
	protected int getContentViewId ()
	{
		return R.layout.single_pane_activity_without_ad;
	}

	@Override
	protected Fragment getFragmentInstance ()
	{
		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		boolean isFromSignUp = false;
		boolean shouldGoBackToPreviousActivityAfterUpload = false;
		boolean shouldReplaceResume = false;
		ListedResumeModel listedResumeModel = null;

		// With no extras at all, every flag stays false and the resume model stays null, which is
		// the same result Bundle gives for any key that is missing.
		if (extras != null)
		{
			isFromSignUp = extras.getBoolean("isFromSignUp");
			shouldGoBackToPreviousActivityAfterUpload = extras
					.getBoolean("shouldGoBackToPreviousActivityAfterUpload");
			shouldReplaceResume = extras.getBoolean("shouldReplaceResume");
			listedResumeModel = extras.getParcelable("listedResumeModel");
		}

		return AddResumeFragment.newInstance(isFromSignUp, shouldGoBackToPreviousActivityAfterUpload, shouldReplaceResume, listedResumeModel);
	}

	@Override
	protected String getActivityNameForTracking ()
	{
		return "ResumeAdd";
	}

}
