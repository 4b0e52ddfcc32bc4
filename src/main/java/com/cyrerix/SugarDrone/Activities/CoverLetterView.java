/*
 * Shows one cover letter's title and text, read from the intent, in CoverLetterViewFragment.
 */
package com.cyrerix.SugarDrone.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cyrerix.SugarDrone.Fragments.CoverLetterViewFragment;
import com.cyrerix.SugarDrone.R;

public class CoverLetterView extends CBActivity
{
	@Override
	protected int getContentViewId ()
	{
		return R.layout.single_pane_activity_without_ad;
	}

	@Override
	protected Fragment getFragmentInstance ()
	{
		Bundle extras = getIntent().getExtras();

		String coverLetterText = "";
		String coverLetterTitle = "";

		if (extras != null)
		{
			// The empty-string defaults hold only when there are no extras at all; if extras exist
			// but a key is missing, getString returns null instead.
			coverLetterText = extras.getString("coverLetterText");
			coverLetterTitle = extras.getString("coverLetterTitle");
		}

		return CoverLetterViewFragment.newInstance(coverLetterText, coverLetterTitle);
	}
}
