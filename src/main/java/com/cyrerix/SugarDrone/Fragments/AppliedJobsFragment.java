/*
 * Lists the user's applied jobs and opens a tapped one, either as an AppliedJobDetailsFragment in
 * the right pane or through the AppliedJobDetails activity. The list comes from saved state, then
 * from the "listedJobModels" argument, and otherwise from SavedJobLoader.selectApplied. A receiver
 * for the "SyncEnd" broadcast is registered in onResume and unregistered in onPause. While it is
 * registered, each broadcast reloads the list and refills the adapter in place. When opened from a
 * notification, a survey message and its divider are shown above the list.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cyrerix.SugarDrone.Activities.AppliedJobDetails;
import com.cyrerix.SugarDrone.Adapters.SavedJobListAdapter;
import com.cyrerix.SugarDrone.Loaders.SavedJobLoader;
import com.cyrerix.SugarDrone.Models.JobModel;
import com.cyrerix.SugarDrone.Models.ListedSavedJobModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;

import java.util.ArrayList;
import java.util.List;

public class AppliedJobsFragment extends CBListFragment {

	/**
	 * Reassigned with fresh query results by refreshUI and by the content observer.
	 */
	private List<ListedSavedJobModel> listedJobModels;
	private AppliedJobObserver observer;
	private Handler refreshHandler;
	private SavedJobListAdapter adapter = null;
	private boolean isFromNotification = false;
	
	
    /**
     * Fires only between onResume and onPause, the window in which it is registered.
     */
    private BroadcastReceiver syncEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshUI();
        }
    };
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if (observer != null) {
    		getSherlockActivity().getContentResolver().unregisterContentObserver(observer);
    	}
    	listedJobModels = null;
    	adapter = null;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        getSherlockActivity().registerReceiver(syncEndReceiver, new IntentFilter("SyncEnd"));

    }
	
	/**
	 * jobs is cast to ArrayList, so a caller must pass an ArrayList or null; any other List type
	 * throws ClassCastException.
	 */
	public static AppliedJobsFragment newInstance(List<ListedSavedJobModel> jobs, boolean isFromNotification) {
		AppliedJobsFragment fragment = new AppliedJobsFragment();

		Bundle args = new Bundle();
		args.putParcelableArrayList("listedJobModels", (ArrayList<? extends Parcelable>) jobs);
		args.putBoolean("isFromNotification", isFromNotification);
		
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		View appliedJobsFragmentView = inflater.inflate(R.layout.applied_jobs, container, false);
		
		Bundle args = getArguments();

		// Sources are tried in order: saved state, then arguments, then the database. A null at
		// each step falls through, so a fresh fragment with no list argument reads the applied
		// jobs from SavedJobLoader.
		if (savedInstanceState != null) {
			listedJobModels = savedInstanceState.getParcelableArrayList("listedJobModels");
			isFromNotification = savedInstanceState.getBoolean("isFromNotification");
		}
		else if ((args != null) && (args.containsKey("listedJobModels"))) {
			listedJobModels = args.getParcelableArrayList("listedJobModels");
		}
		
		if (listedJobModels == null) {
			listedJobModels = SavedJobLoader.selectApplied(getSherlockActivity());
		}
		
		
		// Runs after the restore branch, so when the argument is present its value overrides the
		// saved flag.
		if ((args != null) && (args.containsKey("isFromNotification"))) {
			isFromNotification = args.getBoolean("isFromNotification");
			if (isFromNotification) {
		        SocratesApp.logFlurry("User Touched Coalseced After Apply Notification");								
			}
		}
		
		return appliedJobsFragmentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (isFromNotification) {
			TextView applySurveyMessage = (TextView)getView().findViewById(R.id.aj_apply_survey_message);
			applySurveyMessage.setVisibility(View.VISIBLE);
			
			View divider = getView().findViewById(R.id.aj_apply_survey_message_divider);
			divider.setVisibility(View.VISIBLE);
		}
		
		// The adapter is built only if none exists, so a repeated onActivityCreated on the same
		// instance keeps the adapter and its current items.
		if (adapter == null) {
			adapter = new SavedJobListAdapter(getSherlockActivity(),
					listedJobModels);
			setListAdapter(adapter);
		}
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()  {
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id){
				// Rows whose id is -1 are ignored, with no logging and no navigation.
				if (id != -1) {
					
					SocratesApp.logFlurry("Applied Jobs - Clicked Job");
					
					JobModel listedJobModel = (JobModel)parent.getItemAtPosition(pos);
					
					if (getIsDualPane()) {
						// Highlight the tapped item
						getListView().setItemChecked(pos, true);

						FragmentManager fm = getFragmentManager();
						
						fm.findFragmentById(R.id.right_pane_fragment_container);

						// Clear the whole back stack before showing the new details.
						fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

						// Passing false keeps the details fragment from logging its notification
						// event, even when this list was opened from a notification.
						Fragment fragment = AppliedJobDetailsFragment.newInstance(
								(ListedSavedJobModel)listedJobModel, false);
						int containerResId = R.id.right_pane_fragment_container;

						FragmentTransaction ft = fm.beginTransaction();

						ft.replace(containerResId, fragment)
								.show(fragment)
								.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
								.addToBackStack(null).commit();
				

					} 
					else {
						final Intent intent = new Intent(getSherlockActivity(), AppliedJobDetails.class);
					    intent.putExtra("appliedJob", listedJobModel);
					    startActivity(intent);	
					}
				}				
			}
		});
		
		// This only makes either the list or the aj_none empty view visible. refreshUI handles
		// switching in both directions later.
		if ((listedJobModels != null) && (listedJobModels.size() > 0)) {
			getListView().setVisibility(View.VISIBLE);
		}
		else {
			getView().findViewById(R.id.aj_none).setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * Reloads from the database. With results, it clears the existing adapter and re-adds each
	 * job, or creates the adapter if none exists. It then shows the list and hides aj_none, or
	 * does the reverse when the query returns null or no rows.
	 */
	private void refreshUI() {
		listedJobModels = SavedJobLoader.selectApplied(getSherlockActivity());
		
		if ((listedJobModels != null) && (listedJobModels.size() > 0)) {
			if (adapter != null) {
				adapter.clear();
				for (ListedSavedJobModel listedSavedJobModel : listedJobModels) {
					adapter.add(listedSavedJobModel);
				}
			}
			else {
				adapter = new SavedJobListAdapter(getSherlockActivity(),
						listedJobModels);
				setListAdapter(adapter);
			}
			getListView().setVisibility(View.VISIBLE);
			getView().findViewById(R.id.aj_none).setVisibility(View.GONE);
		}
		else {
			getView().findViewById(R.id.aj_none).setVisibility(View.VISIBLE);
			getListView().setVisibility(View.GONE);
		}
	}
	
	@Override
    public void onPause() {
    	super.onPause();
    	// unregisterReceiver throws IllegalArgumentException for a receiver that is not
    	// registered. That case is caught, so onPause tolerates an unbalanced call.
    	try {
    		getSherlockActivity().unregisterReceiver(syncEndReceiver);
    	}
    	catch (java.lang.IllegalArgumentException ex) {
    		// The receiver was not registered; ignore.
    	}
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The same ArrayList cast as in newInstance applies to the list held here.
		outState.putParcelableArrayList("listedJobModels", (ArrayList<? extends Parcelable>)listedJobModels);
		outState.putBoolean("isFromNotification", isFromNotification);
		}
	
	/**
	 * On a content change, unless opened from a notification, it reassigns listedJobModels and
	 * sends an empty message 0 to refreshHandler. It does not touch the adapter itself.
	 */
	private class AppliedJobObserver extends ContentObserver {
		public AppliedJobObserver(Handler handler) {
            super(handler);
        }
		
		@Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            
            // When opened from a notification, the list is not reloaded here;
            // the sync end receiver refreshes it instead.
            if (!isFromNotification) {
	            listedJobModels = SavedJobLoader.selectApplied(getSherlockActivity());
	            refreshHandler.sendEmptyMessage(0);
            }
        }
	}
}
