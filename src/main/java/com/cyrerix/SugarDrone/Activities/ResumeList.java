/*
 * Shows the resume list in the list layout, either from resumes parcelled into the intent or, when
 * there are none, from a fragment built without arguments.
 */
package com.cyrerix.SugarDrone.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cyrerix.SugarDrone.Fragments.ResumeListFragment;
import com.cyrerix.SugarDrone.Models.ListedResumeModel;
import com.cyrerix.SugarDrone.R;

import java.util.List;

public class ResumeList extends CBActivity
{
	@Override
	protected int getContentViewId ()
	{
		return R.layout.list_without_ad;
	}

	@Override
	protected Fragment getFragmentInstance ()
	{
		Bundle extras = getIntent().getExtras();
		List<ListedResumeModel> listedResumeModels = null;
		
		// Without the key the fragment gets no argument and reads the local table.
		if (extras != null && extras.containsKey("listedResumeModels"))
			listedResumeModels = extras.getParcelableArrayList("listedResumeModels");

		// A key that is present with a null value also falls through to the no-argument
		// constructor, exactly as a missing key does.
		return listedResumeModels == null ? new ResumeListFragment() : ResumeListFragment.newInstance(listedResumeModels);
	}
}
