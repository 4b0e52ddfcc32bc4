/*
 * Base fragment that detects a two-pane layout by looking up both pane containers in the host
 * activity. On each resume, if a fragment is attached to the right pane container, that container
 * view is made visible.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;
import com.cyrerix.SugarDrone.R;

public abstract class CBFragment extends SherlockFragment {
		
	@Override
	public void onResume() {
		super.onResume();
		FragmentManager fm = getFragmentManager();
		Fragment rightFragment = fm.findFragmentById(R.id.right_pane_fragment_container);
		if(rightFragment != null) {
			View rightFrame = getSherlockActivity().findViewById(R.id.right_pane_fragment_container);
			if(rightFrame != null) {
				rightFrame.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Two-pane means both container views exist in the current activity layout; in a one-pane
	 * layout at least one lookup returns null, so the result is false.
	 */
	public boolean getIsDualPane() {
		View rightFrame = getSherlockActivity().findViewById(R.id.right_pane_fragment_container);
		View leftFrame = getSherlockActivity().findViewById(R.id.left_pane_fragment_container);
		boolean isDualPane = rightFrame != null && leftFrame != null;
		return isDualPane;
	}
}
