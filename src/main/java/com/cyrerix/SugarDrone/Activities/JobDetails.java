/*
 * Shows the tabbed job details either for a job parcelled into the intent or, when there is none,
 * for a job identified only by the DID taken from a deep-link URI.
 */
package com.cyrerix.SugarDrone.Activities;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.cyrerix.SugarDrone.Fragments.JobDetailsTabs;
import com.cyrerix.SugarDrone.Models.JobModel;
import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.Utility;

public class JobDetails extends CBActivity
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

		// Get the listed job model from the intent or create one from a deep link
		JobModel listedJobModel = intent.getParcelableExtra("listedJobModel");

		// A parcelled job takes priority over a deep link, and if both are absent the fragment
		// gets null; the deep-link model carries only its DID, and the event is logged and the
		// start type set first.
		if (listedJobModel == null && this.getIntent().getData() != null)
		{
			SocratesApp.logFlurry("Job Details - Opened From Deep Link");
			SocratesApp.setAppStartType(SocratesApp.AppStartType.JobDetailsDeepLink);
			String jobDid = Utility.getJobDIDFromURI(this.getIntent().getData());

			listedJobModel = new ListedJobModel();
			listedJobModel.setDid(jobDid);
		}

		return JobDetailsTabs.newInstance(listedJobModel);
	}
}
