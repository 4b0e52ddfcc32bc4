package com.cyrerix.SugarDrone.Fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cyrerix.SugarDrone.Activities.JobDetails;
import com.cyrerix.SugarDrone.Adapters.SavedJobListAdapter;
import com.cyrerix.SugarDrone.Loaders.BulkEmailJobLoader;
import com.cyrerix.SugarDrone.Loaders.SavedJobLoader;
import com.cyrerix.SugarDrone.Models.ListedSavedJobModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SavedJobsFragment extends CBListFragment
{
	private List<ListedSavedJobModel> listedJobModels;
	private SavedJobListAdapter adapter = null;
	private Handler refreshHandler;
	private SavedJobObserver observer;
	
	static final int JOB_DETAILS_CODE = 0;
	
	/**
	 * Create a new instance of SavedJobsFragment
	 * @return the new fragment
	 */
	public static SavedJobsFragment newInstance()
	{	
		return new SavedJobsFragment();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (observer != null)
		{
			// Unregister before nulling the field, or the observer keeps receiving changes after
			// the fragment is destroyed.
			getSherlockActivity().getContentResolver().unregisterContentObserver(observer);
		}
		
		// Clearing these makes a recreated fragment rebuild its handler, observer and adapter.
		observer = null;
		adapter = null;
		refreshHandler = null;
		listedJobModels = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		View savedJobsFragmentView = inflater.inflate(R.layout.saved_jobs_fragment, container, false);
		
		if(savedInstanceState != null)
		{
			// After a configuration change, the saved list is restored instead of querying the
			// database again. The key must match the one written in onSaveInstanceState.
			listedJobModels = savedInstanceState.getParcelableArrayList("listedJobModels"); 
		}
		else
		{
			listedJobModels = SavedJobLoader.selectSaved(getSherlockActivity());
		}

		return savedJobsFragmentView;				
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Rows with id -1 are ignored. Only other rows are cast to ListedSavedJobModel.
				if (id != -1)
				{
					SocratesApp.logFlurry("Saved Jobs - Clicked Job");
					ListedSavedJobModel listedJobModel = (ListedSavedJobModel)parent.getItemAtPosition(position);
					
					if (getIsDualPane())
					{
						// In dual pane the clicked row stays highlighted and its details replace
						// the right pane. Otherwise JobDetails opens as its own activity.
						getListView().setItemChecked(position, true);
						FragmentManager fm = getFragmentManager();
						Fragment frag = JobDetailsFragment.newInstance(listedJobModel);
						fm.beginTransaction().replace(R.id.right_pane_fragment_container, frag).show(frag).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();					
					}
					else
					{
						Intent intent = new Intent(getSherlockActivity(), JobDetails.class);
						intent.putExtra("listedJobModel", listedJobModel);
						startActivityForResult(intent, JOB_DETAILS_CODE);
					}
				}
			}
		});
		
		if(refreshHandler == null)
		{
			refreshHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					refreshUI();
				}
			};
		}
		
		if(observer == null)
		{
			observer = new SavedJobObserver(refreshHandler);

			//Registering content observer so that when the saved jobs change we get an update
			//and update our UI as well
			Uri uri = Uri.parse("content://com.cyrerix.SugarDrone.SavedJob/savedJob/");
			// Notifications for any URI under this path also count, because descendants are included.
			// Registered once per fragment, like the one unregister in onDestroy, even when the view
			// is created again; the observer stays registered until onDestroy.
			getSherlockActivity().getContentResolver().registerContentObserver(uri, true, observer);
		}
		
		// A null or empty list shows the sv_none view and hides the list.
		if(listedJobModels != null && listedJobModels.size() > 0)
		{
			getListView().setVisibility(View.VISIBLE);
			this.getView().findViewById(R.id.sv_none).setVisibility(View.GONE);
		}
		else
		{
			this.getView().findViewById(R.id.sv_none).setVisibility(View.VISIBLE);
			getListView().setVisibility(View.GONE);
		}
		
		// The adapter is built only once per fragment instance. onDestroy nulls it so a new
		// instance starts fresh.
		if(adapter == null)
		{
			adapter = new SavedJobListAdapter(getSherlockActivity(), listedJobModels);
			this.setListAdapter(adapter);
		}
	}
	
	private void refreshUI()
	{
		// A queued refresh can arrive after the view is gone. Checking getView() first
		// short-circuits before getListView() is reached.
		if(this.getView() == null || getListView() == null)
		{
			return;
		}
		
		//If the job models have values then lets display them
		if(listedJobModels != null && listedJobModels.size() > 0)
		{
			//If the adapter already exists then clear it and add the new job models
			//otherwise create it
			if(adapter != null)
			{
				adapter.clear();
				for(ListedSavedJobModel element : listedJobModels)
				{
					adapter.add(element);
				}
			}
			else
			{
				adapter = new SavedJobListAdapter(getSherlockActivity(), listedJobModels);
				this.setListAdapter(adapter);
			}
			
			//Make sure that the listview is visible and the none view isn't
			getListView().setVisibility(View.VISIBLE);
			this.getView().findViewById(R.id.sv_none).setVisibility(View.GONE);
		}
		//Otherwise no job models exist here so no jobs have been saved
		else
		{
			this.getView().findViewById(R.id.sv_none).setVisibility(View.VISIBLE);
			getListView().setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.saved_jobs_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		 boolean toRet = false;
		 //Handle item selection
		 if(item.getItemId() == R.id.sj_button_email)
		 {
			 SocratesApp.logFlurry("Saved Jobs - Clicked Email");
			 
			 AlertDialog.Builder mBuilder = new AlertDialog.Builder(getSherlockActivity());
			 mBuilder.setMessage(R.string.sv_email_message);
			 // Kept in a variable because "this" inside the click listener refers to the listener,
			 // not the fragment.
			 final SavedJobsFragment jobFrag = this;
			 
			//Creating the alert dialog, which will contain a EditText to supply the email, if desired.
			 final EditText input = new EditText(getSherlockActivity());
			 input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			 
			 //Check and see if the user exists, if so give him the email in the dialog
			 if (SocratesApp.checkAndLoadUser(getSherlockActivity()))
			 {
				 input.setText(SocratesApp.USER.getEmail());
			 }
			 
			 mBuilder.setView(input);

			 mBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
			 {
				 public void onClick(DialogInterface dialog, int which)
				 {
					 SocratesApp.logFlurry("Saved Jobs - Submitted Email");
					 
					 // The task receives the list as it stands when OK is pressed.
					 EmailJobsAsync asyncTask = new EmailJobsAsync(jobFrag, listedJobModels);
					 // An empty address is not rejected here. doInBackground returns false for it,
					 // so the failure toast is shown.
					 asyncTask.execute(input.getText().toString());
				 }
			 });

			 mBuilder.show();	
			 toRet = true;
		 }
		 else
		 {
			 toRet = super.onOptionsItemSelected(item);
		 }
		 
		 return toRet;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Same key as read in onCreateView. The cast requires listedJobModels to be an ArrayList.
		outState.putParcelableArrayList("listedJobModels", (ArrayList<? extends Parcelable>) listedJobModels);
	}
	
	/**
	 * Async task class which is used to email a set of saved jobs to the user
	 *
	 */
	private static class EmailJobsAsync extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * A weak reference lets the fragment be collected while the email request is still
		 * running.
		 */
		private WeakReference<SavedJobsFragment> caller;
		private List<ListedSavedJobModel> jobs;
		
		/**
		 * Constructor that sets the appropriate fields
		 * @param fragment SavedJobsFragment that is creating this async task
		 * @param jobs List of ListedSavedJobModels to email to the user
		 */
		public EmailJobsAsync(SavedJobsFragment fragment, List<ListedSavedJobModel> jobs)
		{
			caller = new WeakReference<SavedJobsFragment>(fragment);
			this.jobs = jobs;
		}
		
		/* 
		 * Calling the BulkEmailJobLoader to email the saved jobs to the user
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(String... params)
		{
			// Stays false unless exactly one non-empty address is given and the loader reports
			// success.
			Boolean isSuccess = false;
			
			if(params.length == 1)
			{
				if(!Utility.isStringNullOrEmpty(params[0]))
				{
					isSuccess = BulkEmailJobLoader.emailSavedJobs(params[0], jobs);
				}
			}
			
			return isSuccess;
		}

		@Override
		protected void onProgressUpdate(Void... params) {}

		/* 
		 * Handling the result from the BulkEmailJobLoader to display the appropriate toast to the user
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Boolean param)
		{
			SavedJobsFragment fragment = caller.get();
			
			// The activity is null once the fragment is detached, and no toast can be shown then.
			if (fragment != null && fragment.getSherlockActivity() != null)
			{
				if (param)
				{
					SocratesApp.logFlurry("Saved Jobs - Email Success");
					Toast toast = Toast.makeText(fragment.getSherlockActivity(), R.string.sv_email_sent_success, Toast.LENGTH_SHORT);
					toast.show();
				}
				else
				{
					SocratesApp.logFlurry("Saved Jobs - Email Failure");
					Toast toast = Toast.makeText(fragment.getSherlockActivity(), R.string.sv_email_sent_fail, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * Class that overrides ContentObserver so that we can receive updates in the SavedJobsFragment
	 * when our DB is modified
	 *
	 */
	private class SavedJobObserver extends ContentObserver
	{
		public SavedJobObserver(Handler handler)
		{
			super(handler);
		}
		
		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			//Making sure that the fragment is still associated with an activity
			if(getSherlockActivity() != null)
			{
				listedJobModels = SavedJobLoader.selectSaved(getSherlockActivity());
				// onChange runs on refreshHandler's thread, which is the thread that created it in
				// onActivityCreated. The message defers refreshUI until after the list has been
				// reloaded.
				refreshHandler.sendEmptyMessage(0);
			}

		}
	}
}
