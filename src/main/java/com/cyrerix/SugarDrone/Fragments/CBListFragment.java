/*
 * List fragment base that carries the user's single checked row across recreation when the layout
 * switches between one and two panes. onSaveInstanceState stores the checked or else selected
 * position, together with the current pane mode. onActivityCreated keeps that position only if the
 * pane mode has changed. onResume then reselects the row and simulates a click on it, so the row's
 * click handling runs again, and clears the pending position.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.cyrerix.SugarDrone.R;

public abstract class CBListFragment extends SherlockListFragment {
		
	/**
	 * A value of -1 means no row is waiting to be restored; it is set in onActivityCreated and
	 * consumed once in onResume.
	 */
	private int selectedItemPosition = -1;
	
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
		
		// Only positions above 0 are replayed, so a saved 0 is treated the same as no selection.
		if(selectedItemPosition > 0) {
    		ListView listView = getListView();
    		listView.requestFocusFromTouch();
    		listView.setSelection(selectedItemPosition);
    		listView.setItemChecked(selectedItemPosition, true);
    		// A row view is built with getView, with no view to reuse and no parent, so
    		// performItemClick can fire the normal click path; the position is also passed as the
    		// id.
    		listView.performItemClick(listView.getAdapter().getView(selectedItemPosition, null, null), selectedItemPosition, selectedItemPosition);
    		selectedItemPosition = -1;
    	}
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	
    	// setVerticalScrollbarPosition needs Honeycomb or later, hence the version check.
    	if(getIsDualPane() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		getListView().setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_LEFT);
    	}
    	
    	// For example, if the state was saved in one-pane mode and the screen is now two-pane, the
    	// saved row is restored; if the mode is unchanged, nothing is replayed.
    	if (savedInstanceState != null 
    			&& savedInstanceState.getBoolean("isDualPane") != getIsDualPane()) {
    		selectedItemPosition = savedInstanceState.getInt("selectedItemPosition");
    	} else {
    		selectedItemPosition = -1;
    	}
    }
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// The value stays 0 if the list view cannot be read.
    	int selectedItemPosition = 0;
    	
    	// getListView throws IllegalStateException when the content view does not exist yet; the
    	// catch leaves 0 saved.
    	try {
    		selectedItemPosition = getListView().getCheckedItemPosition();
    		// When no row is checked (a negative position) or row 0 is checked, the selected
    		// position is saved instead.
    		if(selectedItemPosition <= 0) {
    			selectedItemPosition = getListView().getSelectedItemPosition();
    		}
    	} catch (IllegalStateException e) {}
    	
    	outState.putInt("selectedItemPosition", selectedItemPosition);
    	outState.putBoolean("isDualPane", getIsDualPane()); 
    }
	
    public boolean getIsDualPane() {
		View rightFrame = getSherlockActivity().findViewById(R.id.right_pane_fragment_container);
		View leftFrame = getSherlockActivity().findViewById(R.id.left_pane_fragment_container);
		boolean isDualPane = rightFrame != null && leftFrame != null;
		return isDualPane;
	}
}
