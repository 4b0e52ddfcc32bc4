/*
 * Base dialog fragment whose getIsDualPane always returns false, so dialogs never count as
 * two-pane.
 */
package com.cyrerix.SugarDrone.Fragments;

import com.actionbarsherlock.app.SherlockDialogFragment;

public abstract class CBDialogFragment extends SherlockDialogFragment {
		
	@Override
	public void onResume() {
		super.onResume();
	}
	
	public boolean getIsDualPane() {
	    return false;
	}
}
