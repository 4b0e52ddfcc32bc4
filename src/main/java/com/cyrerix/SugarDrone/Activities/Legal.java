/*
 * Hosts LegalFragment, which is built with no arguments, in the single-pane layout without an ad.
 */
package com.cyrerix.SugarDrone.Activities;

import android.support.v4.app.Fragment;

import com.cyrerix.SugarDrone.Fragments.LegalFragment;
import com.cyrerix.SugarDrone.R;

public class Legal extends CBActivity
{

	@Override
	protected int getContentViewId ()
	{
		return R.layout.single_pane_activity_without_ad;
	}

	@Override
	protected Fragment getFragmentInstance ()
	{
		return LegalFragment.newInstance();
	}

}
