/*
 * Base activity for the app's screens. It sets a layout chosen by the subclass, puts the
 * subclass's main fragment in the left pane, and builds a navigation drawer whose eight rows open
 * other screens or sign the user out. Sync progress arrives as broadcasts: the receivers record
 * the phase in the static SocratesApp.SyncState and toggle a spinning sync menu item, and onResume
 * replays that state because receivers only listen between onResume and onPause. While SocratesApp
 * reports a fresh start, onCreate runs a throttled full sync, starts the defaults and upgrade
 * services, and may request one location fix whose reverse-geocoded country, city and state become
 * search defaults.
 */
package com.cyrerix.SugarDrone.Activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyrerix.SugarDrone.Fragments.MenuListAdapter;
import com.cyrerix.SugarDrone.Fragments.SearchJobsFragment;
import com.cyrerix.SugarDrone.Loaders.ListedCoverLetterLoader;
import com.cyrerix.SugarDrone.Loaders.ListedJobLoader;
import com.cyrerix.SugarDrone.Loaders.ListedResumeLoader;
import com.cyrerix.SugarDrone.Loaders.SavedApplicationQuestionsLoader;
import com.cyrerix.SugarDrone.Loaders.SavedJobLoader;
import com.cyrerix.SugarDrone.Loaders.SearchCriteriaLoader;
import com.cyrerix.SugarDrone.Loaders.UserLoader;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.Service.GetAppDefaultsService;
import com.cyrerix.SugarDrone.Service.JobCategoryService;
import com.cyrerix.SugarDrone.Service.RunUpgradeTasksService;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.AppPreferences;
import com.cyrerix.SugarDrone.Utils.Utility;
import com.cyrerix.SugarDrone.Utils.ViewServer;
import com.zenvono.navigationdrawer.compat.SherlockActionBarDrawerToggle;

import java.util.Date;

/**
 * Subclasses supply the layout and first fragment through getContentViewId and
 * getFragmentInstance. The layout must contain drawer_layout, listview_drawer and
 * left_pane_fragment_container, because onCreate and setupNavigationDrawer use them without null
 * checks.
 */
public abstract class CBActivity extends SherlockFragmentActivity {
	
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private SherlockActionBarDrawerToggle drawerToggle;
	
	/**
	 * Set only when doInitialSync requests location updates. MyLocationListener clears both fields
	 * after the first fix, so a non-null manager means a request is still pending.
	 */
	private LocationManager locationManager;
	private MyLocationListener locationListener;
	
	/**
	 * Captured in onPrepareOptionsMenu so the sync animation methods can reach the sync item. It
	 * is null until the menu is first prepared and again after onDestroy.
	 */
	private Menu menu = null;
	/**
	 * Wanted spinner state, kept apart from the menu so onPrepareOptionsMenu can reapply it when
	 * the menu is rebuilt.
	 */
	private boolean isSyncing = false;
		
	/**
	 * Bundle key for the selected action-bar tab. A selectedTabIndex of -1 means no restored index
	 * is waiting to be applied.
	 */
	private final String ACTIVE_TAB_KEY = "CBActivitySelectedTabIndex";
	private int selectedTabIndex = -1;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// A first-start location request that got no fix yet ends with this activity, so it
		// neither keeps the providers running nor holds the destroyed activity.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
				
		menu = null;
		
		// Detaches background drawables across the view tree under RootView so they no longer
		// reference the destroyed views. If the layout has no RootView, findViewById returns null,
		// which unbindDrawables tolerates.
		unbindDrawables(findViewById(R.id.RootView));
		
		if (SocratesApp.isDebug(this)) {
			ViewServer.get(this).removeWindow(this);
		}
	}
	
	/**
	 * Recursively clears each view's background callback, then empties every ViewGroup from the
	 * leaves upward. AdapterView subclasses are neither descended into nor emptied, because
	 * AdapterView throws UnsupportedOperationException from removeAllViews.
	 */
	private void unbindDrawables(View view) {
        if (view != null) {
        	if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
        	}
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }

            ((ViewGroup) view).removeAllViews();
        }
    }
		
	@Override
	public void onStart() {
		super.onStart();
		
		// Google Analytics ScreenView
		SocratesApp.sendGAScreenView(this.getActivityNameForTracking());
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override 
	public boolean onSearchRequested() {
		this.showSearchDialog();
		return true;
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Uses a 32-bit window format, and SOFT_INPUT_STATE_ALWAYS_HIDDEN keeps the keyboard
		// closed when the window gains focus, even if an edit field has focus.
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	/**
	 * Layout resource passed to setContentView at the start of onCreate.
	 */
	protected abstract int getContentViewId();
	/**
	 * Called only when the left pane holds no fragment. After recreation the fragment restored by
	 * the FragmentManager is kept, and this is not called.
	 */
	protected abstract Fragment getFragmentInstance();
	
	
	private void setMenu(Menu menu) {
		this.menu = menu;
	}
	
	private MenuItem getSyncItem() {
		MenuItem syncItem = null;
		
		if (this.menu != null) {
			syncItem = this.menu.findItem(R.id.menu_button_sync);
		}
		
		return syncItem;
	}
	
	protected void stopSyncAnimation() {
		MenuItem syncItem = getSyncItem();
		if (syncItem != null) {
			syncItem.setActionView(null);
		}
		
		isSyncing = false;
	}
	
	/**
	 * If the menu has not been prepared yet, only the isSyncing flag changes; onPrepareOptionsMenu
	 * applies it to the item later. stopSyncAnimation follows the same rule.
	 */
	protected void startSyncAnimation() {		
		MenuItem syncItem = getSyncItem();
		if (syncItem != null) {
			syncItem.setActionView(R.layout.refresh_action);
		}
		
		isSyncing = true;
	}
	
	/**
	 * Each sync receiver writes its phase into the static SocratesApp.SyncState before updating
	 * this activity, so screens that were paused can replay the phase in onResume. The end
	 * receiver resets the state, stops the spinner and stores the finish time as Date.toString
	 * text.
	 */
	private BroadcastReceiver syncEndReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {		
			SocratesApp.SyncState = "";
			setEnd();
			AppPreferences.setLastSyncDate(CBActivity.this, new Date().toString());
		}};
		
	private BroadcastReceiver syncResumeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {		
			SocratesApp.SyncState = "SyncResumeStart";						
			setResumeStart();
		}};
		
	private BroadcastReceiver syncSavedJobReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {		
			SocratesApp.SyncState = "SyncSavedJobStart";									
			setSavedJobStart();
		}};
		
	private BroadcastReceiver syncCoverLetterReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {		
			SocratesApp.SyncState = "SyncCoverLetterStart";									
			setCoverLetterStart();
		}};	
	
	/**
	 * The connectivity receivers only show a toast and keep no state, so a connectivity change
	 * broadcast while the screen is paused is not replayed.
	 */
	private BroadcastReceiver networkStateConnected = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {									
			setNetworkStateConnected();
		}};
		
	private BroadcastReceiver networkStateDisconnected = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {									
				setNetworkStateDisconnected();
			}};
		
	/**
	 * The three start handlers share one pattern: spin the sync item and toast which kind of data
	 * is syncing. onResume also calls them, so the toast appears again each time a screen resumes
	 * during that phase.
	 */
	private void setResumeStart() {		
		startSyncAnimation();
		Toast.makeText(this, getString(R.string.sync_resume_msg), Toast.LENGTH_SHORT).show();
	}
	
	private void setCoverLetterStart() {
		startSyncAnimation();
		Toast.makeText(this, getString(R.string.sync_cover_letter_msg), Toast.LENGTH_SHORT).show();
	}
		
	private void setSavedJobStart() {
		startSyncAnimation();
		Toast.makeText(this, getString(R.string.sync_saved_job_msg), Toast.LENGTH_SHORT).show();
	}
	
	private void setEnd() {
		stopSyncAnimation();
	}
	
	private void setNetworkStateDisconnected() {
		String toastMessage = getString(R.string.phone_state_disconnected);
		Toast toast = Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	private void setNetworkStateConnected() {
		String toastMessage = getString(R.string.phone_state_connected);
		Toast toast = Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	
		// Receivers listen only while the screen is in the foreground; onPause unregisters all
		// six.
		registerReceiver(syncEndReceiver, new IntentFilter("SyncEnd"));
		registerReceiver(syncResumeReceiver, new IntentFilter("SyncResumeStart"));
		registerReceiver(syncCoverLetterReceiver, new IntentFilter("SyncCoverLetterStart"));					
		registerReceiver(syncSavedJobReceiver, new IntentFilter("SyncSavedJobStart"));
		registerReceiver(networkStateConnected, new IntentFilter("NetworkStateConnected"));
		registerReceiver(networkStateDisconnected, new IntentFilter("NetworkStateDisconnected"));
		
		// Replays the phase last recorded by any activity's receiver, because this activity missed
		// broadcasts sent while it was paused. For example, if SyncCoverLetterStart arrived while
		// another screen was on top, this screen starts its spinner and shows the cover letter
		// toast. Any value not matched here stops the animation.
		if (SocratesApp.SyncState.equals("SyncResumeStart")) {			
			setResumeStart();
		} 
		else if (SocratesApp.SyncState.equals("SyncCoverLetterStart")) {			
			setCoverLetterStart();
		} 
		else if (SocratesApp.SyncState.equals("SyncSavedJobStart")) {			
			setSavedJobStart();
		}
		else {
			setEnd();
		}
		
		// A tab index read from the saved state in onCreate is applied once, then reset to -1 so
		// later resumes leave the user's tab choice alone.
		if(this.selectedTabIndex != -1) {
			getSupportActionBar().setSelectedNavigationItem(this.selectedTabIndex);
			this.selectedTabIndex = -1;
		}
		
		if (SocratesApp.isDebug(this)) {
			ViewServer.get(this).setFocusedWindow(this);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Each receiver is unregistered in its own try block, so one that is not registered does
		// not stop the others from being removed.
		try {
			unregisterReceiver(syncEndReceiver);
		}
		catch (IllegalArgumentException e) {
			// Ignore - receiver was not registered
		}
		
		try {
			unregisterReceiver(syncResumeReceiver);
		}
		catch (IllegalArgumentException e) {
			// Ignore - receiver was not registered
		}
		
		try {
			unregisterReceiver(syncCoverLetterReceiver);
		}
		catch (IllegalArgumentException e) {
			// Ignore - receiver was not registered
		}
		
		try {
			unregisterReceiver(syncSavedJobReceiver);
		}
		catch (IllegalArgumentException e) {
			// Ignore - receiver was not registered
		}
		
		try {
			unregisterReceiver(networkStateConnected);
		}
		catch (IllegalArgumentException e) {
			// Ignore - receiver was not registered
		}
		
		try {
			unregisterReceiver(networkStateDisconnected);
		}
		catch (IllegalArgumentException e) {
			// Ignore - receiver was not registered
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// The layout has to be set before setupNavigationDrawer looks up the drawer views.
		this.setContentView(getContentViewId());
		
		getSupportActionBar().setHomeButtonEnabled(true);
		setupNavigationDrawer();
		
		int initialFragmentViewId = R.id.left_pane_fragment_container;
		FragmentManager fm = this.getSupportFragmentManager();
		
		// After a configuration change the FragmentManager restores fragments even when the new
		// layout has no right pane, for example when moving from a two-pane layout to a one-pane
		// layout. Such an orphan is removed below.
		Fragment rightFragment = fm.findFragmentById(R.id.right_pane_fragment_container);
		
		// If the layout has no right detail pane but there is still a right detail fragment, remove it
		if ((this.findViewById(R.id.right_pane_fragment_container) == null) && (rightFragment != null)) {
			fm.beginTransaction().remove(rightFragment).commit();
		}
		
		Fragment mainFragment = fm.findFragmentById(initialFragmentViewId);
		// Adding only when the container is empty avoids placing a second copy over the fragment
		// restored after recreation.
		if (mainFragment == null) {
			fm.beginTransaction().add(initialFragmentViewId, this.getFragmentInstance(), this.getFragmentTag()).commit();
		}
		
		// If we saved our previously selected tabIndex, restore it. Value will be applied in onResume
		if(savedInstanceState != null && savedInstanceState.containsKey(this.ACTIVE_TAB_KEY)) {
			this.selectedTabIndex = savedInstanceState.getInt(this.ACTIVE_TAB_KEY);			
		}
		
		if (SocratesApp.isDebug(this)) {
			ViewServer.get(this).addWindow(this);
		}
		
		// The fresh-start work runs before the flag is cleared, and setupNavigationDrawer has
		// already read the flag while it was set. Clearing it here makes activities created later
		// in the same process skip both.
		if (SocratesApp.getIsFreshStart()) {
			this.doInitialSync();
			this.getAppDefaults();
			this.startService(new Intent(this, RunUpgradeTasksService.class));
		}
		
		SocratesApp.setIsFreshStart(false);
	}
	
	/**
	 * Throttles the full sync: it runs only when the resource interval has passed since the stored
	 * last-sync time. With an interval of 60000 ms and a last sync at 1000, a start at 60999 does
	 * nothing, while a start at 61000 or later stores the new time and then syncs.
	 */
	private void doInitialSync() {
		long milisecondsBetweenInitialSync = SocratesApp.getAppResources().getInteger(R.integer.milliseconds_between_initial_sync);

		long lastSyncMillis = AppPreferences.getLastSyncDateMillis(this);
		long nextSyncMillis = lastSyncMillis + milisecondsBetweenInitialSync;
		
		if (System.currentTimeMillis() >= nextSyncMillis) {
			AppPreferences.setLastSyncDateMillis(this, System.currentTimeMillis());
		
			// Get up to date category names from our service
			this.startService(new Intent(this, JobCategoryService.class));
		
			Utility.syncAll(this);
					
			// Host site defaults come from the device locale first, so they exist even if no
			// location fix arrives. A fix may refine them later in SetDefaultLocationTask.
			if (!AppPreferences.getDidSetHostSiteDefaults(this)) {
				// Set host site prefs to defaults based on the phone country
				String hostSite = Utility.getHostSiteForCountry(SocratesApp.getAppResources().getConfiguration().locale.getCountry());
				AppPreferences.setDefaultHostSiteForDevice(this, hostSite);
				AppPreferences.setDefaultHostSiteForSearch(this, hostSite);
				
				// Fetch the location of the device
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				locationListener = new MyLocationListener();
	
				// Both providers share one listener, with a 4000 ms minimum interval and a 0 m
				// minimum distance. Each request has its own try, so a missing provider or a
				// refused request is logged and the other request still goes ahead.
				try {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 4000, 0, locationListener); 
				} catch (Exception ex) {
					SocratesApp.log("NETWORK_PROVIDER Exception: " + ex.toString());
				}
				
				try {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4000, 0, locationListener);
				} catch (Exception ex) {
					SocratesApp.log("GPS_PROVIDER Exception: " + ex.toString());
				}
			}
		}
	}
	
	private void getAppDefaults() {
		this.startService(new Intent(this, GetAppDefaultsService.class));
	}
	
	/**
	 * Checks with instanceof, so subclasses of JobResults or JobDetails also count as entry
	 * points.
	 */
	protected boolean isCurrentActivityAnAppEntryPoint() {
		boolean isEntryPoint = false;
		
		if (
				(this instanceof JobResults) ||
				(this instanceof JobDetails)
			) {
			isEntryPoint = true;
		}
		
		return isEntryPoint;
	}
	
	/**
	 * Top-level screens get the drawer toggle on the home button. Every other screen gets an Up
	 * caret in setupNavigationDrawer and Up navigation in onOptionsItemSelected. Subclasses of the
	 * listed classes also count as top-level.
	 */
	protected boolean isCurrentActivityATopLevelView() {
		boolean isTopLevelView = false;
		
		if (
				(this instanceof JobResults) ||
				(this instanceof SignIn) ||
				(this instanceof RecommendedJobs) ||
				(this instanceof SavedJobs) ||
				(this instanceof ResumeList) ||
				(this instanceof AppliedJobs) ||
				(this instanceof Feedback)
			) {
			isTopLevelView = true;
		}
		
		return isTopLevelView;
	}
	
	protected String getFragmentTag() {
		// Override to return a non-default fragment tag
		return "";
	}
		
	/**
	 * Rebuilds the drawer rows from the current sign-in state, which is why sign-out,
	 * onRestoreInstanceState and onNewIntent call it again. Icons and titles are parallel arrays
	 * of eight whose order must match the positions in selectItem. Only row 0 differs: it offers
	 * sign out when a user loads and sign in otherwise.
	 */
	private void setupNavigationDrawer() {
		//Setup Icons
		int[] icon = null;				
		if (SocratesApp.checkAndLoadUser(this)) {
			icon = new int[8];
			icon[0] = R.drawable.loginout;
			icon[1] = R.drawable.ic_menu_search;
			icon[2] = R.drawable.button_big_recommended;
			icon[3] = R.drawable.ic_menu_saved;
			icon[4] = R.drawable.ic_menu_applied;
			icon[5] = R.drawable.ic_menu_resumes;
			icon[6] = R.drawable.ic_menu_settings;
			icon[7] = R.drawable.ic_menu_feedback;
		} else {
			icon = new int[8];
			icon[0] = R.drawable.icon_sign_in;
			icon[1] = R.drawable.ic_menu_search;
			icon[2] = R.drawable.button_big_recommended;
			icon[3] = R.drawable.ic_menu_saved;
			icon[4] = R.drawable.ic_menu_applied;
			icon[5] = R.drawable.ic_menu_resumes;
			icon[6] = R.drawable.ic_menu_settings;
			icon[7] = R.drawable.ic_menu_feedback;
		}
		
		//Setup Titles
		String[] title = new String[8];
		title[0] = SocratesApp.checkAndLoadUser(this) ? getString(R.string.mn_menu_sign_out) : getString(R.string.sign_in);
		title[1] = getString(R.string.mn_search_jobs);
		title[2] = getString(R.string.mn_recommended);
		title[3] = getString(R.string.mn_saved_jobs);
		title[4] = getString(R.string.mn_applied_jobs);
		title[5] = getString(R.string.mn_resumes);
		title[6] = getString(R.string.mn_preferences);
		title[7] = getString(R.string.feedback_title);
		
		this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		this.drawerList = (ListView) findViewById(R.id.listview_drawer);		
		
		// Set the adapter for the list view
		MenuListAdapter drawerMenuAdapter = new MenuListAdapter(this, title, icon);
		this.drawerList.setAdapter(drawerMenuAdapter);
		
		// Set the list's click listener
		this.drawerList.setOnItemClickListener(new DrawerItemClickListener());
		
		// Set the drawer shadow
		this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The toggle performs its own icon update, then forwards open and close events to the
		// overridable onDrawerOpened and onDrawerClosed hooks below.
		this.drawerToggle = new SherlockActionBarDrawerToggle(
                this,                  /* host Activity */
                this.drawerLayout,         /* DrawerLayout object */
                R.drawable.ic_navigation_drawer,  /* nav drawer icon to replace 'Up' caret */
                R.string.app_name,  /* "open drawer" description */
                R.string.app_name  /* "close drawer" description */
                ) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                CBActivity.this.onDrawerClosed();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                CBActivity.this.onDrawerOpened();
            }
        };
        // Tie the nav drawer and the actionbar together.
        this.drawerLayout.setDrawerListener(drawerToggle);
        
        // Opens the drawer automatically only during a fresh start, and only while no drawer
        // opening has been recorded by onDrawerOpened.
        if (SocratesApp.getIsFreshStart() && !AppPreferences.getUserHasOpenedNavigationDrawer(this)) {
        	this.drawerLayout.openDrawer(this.drawerList);
        	SocratesApp.logFlurry("Nav Drawer - Opened Automatically As First Launch Action");
        }
        
        if (!isCurrentActivityATopLevelView()) {
        	// "Up" should return to the parent activity
        	drawerToggle.setDrawerIndicatorEnabled(false);
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
	}
	
	/**
	 * Lets a subclass show the Up caret in place of the drawer icon. onOptionsItemSelected still
	 * decides what home does, based on isCurrentActivityATopLevelView.
	 */
	protected void setHomeButtonAsUp() {
		// "Up" takes me to the parent activity
    	drawerToggle.setDrawerIndicatorEnabled(false);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * The null checks cover calls made before onCreate has built the drawer.
	 */
	public boolean isDrawerOpen() {
		if (this.drawerLayout != null) {
			return this.drawerLayout.isDrawerOpen(this.drawerList);
		}
		
		return false;
	}
	
	protected void onDrawerClosed() {
		// Do nothing as default
	}
	
	/**
	 * Records that the drawer has been opened, which stops the automatic opening in
	 * setupNavigationDrawer. A subclass that overrides this hook should call super to keep that
	 * behaviour.
	 */
	protected void onDrawerOpened() {
		AppPreferences.setUserHasOpenedNavigationDrawer(this, true);
		SocratesApp.logFlurry("Nav Drawer - Opened By User");
	}
	
    public void closeDrawer() {
    	if (this.drawerLayout != null) {
    		this.drawerLayout.closeDrawers();  
    	}
    }
    
    public void openDrawer() {
    	if (this.drawerLayout != null) {
    		this.drawerLayout.openDrawer(this.drawerList);
    	}
    }
    
    /** Handles a navigation drawer selection */
    private void selectItem(int position) {
    	
    	// Positions follow the title and icon arrays built in setupNavigationDrawer. Any other
    	// position only closes the drawer.
    	switch (position) {
		case 0:
			// Sign In / Sign Out	
			if (SocratesApp.checkAndLoadUser(this)) {
				doSignOut();
			}
			else
			{
				Intent intent = new Intent(this, SignIn.class);
				startActivity(intent);
				SocratesApp.logFlurry("Nav Drawer - Sign In Selected");
			}	
			break;
			
		case 1:
			// Job Search			
			Intent intent = new Intent(this, JobResults.class);
			// CLEAR_TOP together with SINGLE_TOP reuses an existing JobResults in the task and
			// delivers this intent to its onNewIntent instead of creating a new copy. The extra
			// asks that screen to open the search dialog.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("shouldShowSearchDialog", true);
			startActivity(intent);
			SocratesApp.logFlurry("Nav Drawer - Job Results Selected");
			break;
			
		case 2:
			// Recommended
			startActivity(new Intent(this, RecommendedJobs.class));
			SocratesApp.logFlurry("Nav Drawer - Recommended Jobs Selected");
			break;
			
		case 3:
			// Saved Jobs
			startActivity(new Intent(this, SavedJobs.class));
			SocratesApp.logFlurry("Nav Drawer - Saved Jobs Selected");
			break;
			
		case 4:
			// Applied Jobs
			startActivity(new Intent(this, AppliedJobs.class));
			SocratesApp.logFlurry("Nav Drawer - Applied Jobs Selected");
			break;
			
		case 5:
			// Resumes
			startActivity(new Intent(this, ResumeList.class));
			SocratesApp.logFlurry("Nav Drawer - Resumes Selected");
			break;
			
		case 6:
			// Settings
			startActivity(new Intent(this, Preferences.class));
			SocratesApp.logFlurry("Nav Drawer - Settings Selected");
			break;
			
		case 7:
			// Feedback
			startActivity(new Intent(this, Feedback.class));
			SocratesApp.logFlurry("Nav Drawer - Feedback Selected");
			break;
		
		default:
			break;
		}

        // Close the drawer
        this.drawerLayout.closeDrawer(this.drawerList);
    }
    
    private void doSignOut() {
    	    	
		// Does nothing when no user can be loaded. The dialog has three choices: Yes clears all
		// cached user data, including saved jobs, viewed jobs and search criteria. No clears only
		// the user, resumes, cover letters and saved application questions. Cancel keeps
		// everything.
		if (SocratesApp.checkAndLoadUser(this)) {
						
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.mn_sign_out_title));
			builder.setMessage(getString(R.string.mn_sign_out_dialog))
				   .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int which) {       		   
						   // Cache deletion and the success toast happen only when a user object
						   // is loaded. The sign-out steps after this block run either way.
						   if (SocratesApp.USER != null) {
							   // delete any locally cached data
							   UserLoader.delete(CBActivity.this);
							   ListedResumeLoader.delete(CBActivity.this);
							   SavedJobLoader.delete(CBActivity.this);
							   ListedCoverLetterLoader.delete(CBActivity.this);
							   ListedJobLoader.deleteViewed(CBActivity.this);
							   SearchCriteriaLoader.delete(CBActivity.this);
							   SavedApplicationQuestionsLoader.delete(CBActivity.this);
							   
				        	   SocratesApp.USER = null;
				        	   Toast toast = Toast.makeText(CBActivity.this, R.string.mn_success, Toast.LENGTH_SHORT);
				        	   toast.show();
					   
				        	   SocratesApp.logFlurry("Nav Drawer - Signed Out Cleared Data");
						   }
						   
						   Utility.signOutFacebook();
						   Utility.disablePushNotifications();
						   Utility.detachUserFromCBPushNotificationService();
					   
						   AppPreferences.resetPrefsForLoggedOutUser(CBActivity.this);
						   
						   // After the menu is invalidated (the sync item hides with no user) and
						   // the drawer is rebuilt, the SyncEnd broadcast goes through the same
						   // path as a real sync finish. While registered, syncEndReceiver clears
						   // the shared SyncState and stamps a last sync date.
						   CBActivity.this.invalidateOptionsMenu();
						   CBActivity.this.setupNavigationDrawer();
						   
						   // End the sync animation
						   CBActivity.this.sendBroadcast(new Intent("SyncEnd"));
					   }
				   })
				   .setNeutralButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int which) {
						   
						   // delete locally cached data except saved jobs, viewed jobs and search criteria, which we keep
						   UserLoader.delete(CBActivity.this);
						   ListedResumeLoader.delete(CBActivity.this);
						   ListedCoverLetterLoader.delete(CBActivity.this);
						   SavedApplicationQuestionsLoader.delete(CBActivity.this);
				           				   
						   SocratesApp.USER = null;
						   Toast toast = Toast.makeText(CBActivity.this, R.string.mn_success, Toast.LENGTH_SHORT);
						   toast.show();
				           
						   Utility.signOutFacebook();
						   Utility.disablePushNotifications();
						   Utility.detachUserFromCBPushNotificationService();
						   
						   // Same shared sign-out steps as the Yes path, but there is no SyncEnd
						   // broadcast, so a running spinner stays until a real SyncEnd arrives or
						   // the menu is prepared again.
						   AppPreferences.resetPrefsForLoggedOutUser(CBActivity.this);
						   
						   CBActivity.this.invalidateOptionsMenu();
						   CBActivity.this.setupNavigationDrawer();
						   
						   SocratesApp.logFlurry("Nav Drawer - Signed Out Kept Data");		  
					   }
				   })
			       .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			    	   public void onClick(DialogInterface dialog, int id) {			    		   
			    		   SocratesApp.logFlurry("Nav Drawer - Cancelled Sign Out");		    		   
						   dialog.cancel();
			           }
			       });
			
			builder.create().show();
		}
    }
    
    public void showSearchDialog() {
    	showSearchDialog(null, null);
    }
    
    /**
     * Null keywords and location are passed straight to SearchJobsFragment.newInstance. The tag
     * lookup stops a second dialog from opening when search is triggered twice, and adding the
     * transaction to the back stack lets Back dismiss the dialog by popping it.
     */
    public void showSearchDialog(String keywords, String location) {
    	
    	// Only show the search dialog if it is not already showing
		Fragment prev = getSupportFragmentManager().findFragmentByTag("searchDialog");
		if (prev == null) {
			// Create and show the dialog.
			FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
			ft.addToBackStack(null);
			SearchJobsFragment.newInstance(keywords, location).show(ft, "searchDialog");
		}
    }
    
    /**
	 * When using the ActionBarDrawerToggle, you must call it during
	 * onPostCreate() and onConfigurationChanged()...
	 */
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null) {
        	drawerToggle.syncState();
        }
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Only tab navigation has a meaningful selected index. In any other mode nothing is saved,
		// and selectedTabIndex stays -1 after recreation.
		if(getSupportActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
			outState.putInt(this.ACTIVE_TAB_KEY, getSupportActionBar().getSelectedNavigationIndex());
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Rebuilds the drawer after state restore so the sign-in row matches the user currently
		// loaded.
		if (this.isCurrentActivityATopLevelView()) {
			this.setupNavigationDrawer();
		}
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);			
		
		getSupportMenuInflater().inflate(R.menu.search_menu, menu);
		
		return true;
	}	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	        
		// Storing the menu here refreshes the stored reference on every preparation, including
		// after invalidateOptionsMenu. Without a user the sync item is hidden; otherwise the
		// isSyncing flag is reapplied, so a rebuilt menu keeps showing the spinner.
		setMenu(menu);
		MenuItem itemSync = getSyncItem();
		if (itemSync != null) {

			if (SocratesApp.USER == null) {
				itemSync.setVisible(false);
			} else {
				itemSync.setVisible(true);
			
				if (isSyncing) {
					startSyncAnimation();
				} else {
					stopSyncAnimation();
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		
		// On top-level screens home toggles the drawer. Elsewhere it goes Up to this activity's
		// declared parent and reuses that parent if it is already in the task. If no parent is
		// declared, getParentActivityIntent returns null and nothing happens, but the event is
		// still reported as handled.
		if (itemId == android.R.id.home) {
			if (this.drawerLayout != null && this.isCurrentActivityATopLevelView()) {
				if (this.drawerLayout.isDrawerOpen(this.drawerList)) {
					this.drawerLayout.closeDrawer(this.drawerList);
				}
				else {
					this.drawerLayout.openDrawer(this.drawerList);
				}
			} else {
				// "Up" takes me to the parent activity
				Intent upIntent = NavUtils.getParentActivityIntent(this);
				if (upIntent != null) {
					upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(upIntent);
					SocratesApp.logFlurry("Actionbar - Up Button Pressed");
				}
			}
			
		} else if(itemId == R.id.menu_button_sync) {
			
			// A manual sync needs a user with a non-empty email. It is given the application
			// context, which outlives this activity.
			if (SocratesApp.USER != null && !Utility.isStringNullOrEmpty(SocratesApp.USER.getEmail())) {
				SocratesApp.logFlurry("Actionbar - Manual Syncing");			
				Utility.syncAll(getApplicationContext());
			}
			
		} else if (itemId == R.id.mn_button_search) {
			
			this.showSearchDialog();
			SocratesApp.logFlurry("Actionbar - Search Button Pressed");
		} else {
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
    
	/**
	 * When using the ActionBarDrawerToggle, you must call it during
	 * onPostCreate() and onConfigurationChanged()...
	 */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if (drawerToggle != null) {
        	drawerToggle.onConfigurationChanged(newConfig);
        }            
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// A reused top-level screen, such as JobResults reached from the drawer, rebuilds its
    	// drawer and resyncs the toggle icon here, because onPostCreate does not run again for a
    	// new intent.
    	if (this.isCurrentActivityATopLevelView()) {
    		this.setupNavigationDrawer();
    		
    		if (drawerToggle != null) {
    			drawerToggle.syncState();
	        }
    	}
    }
	
    /* The click listener for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }
    }
    
    /**
     * Name sent as the screen view in onStart. It defaults to the runtime class's simple name, for
     * example "SavedJobs" for that subclass.
     */
    protected String getActivityNameForTracking() {
    	// Override this method with whatever you need
    	return this.getClass().getSimpleName();
    }
    
    /**
     * Takes the first fix from either provider, cancels both requests and clears the fields so
     * onDestroy skips removeUpdates, then passes the fix to a background task. Provider and status
     * changes are ignored.
     */
    public class MyLocationListener implements LocationListener{
		public void onLocationChanged(Location loc) {
    		if (locationManager != null) {
    			locationManager.removeUpdates(locationListener);
    		}
    		
    		locationManager = null;
    		locationListener = null;
    		
    		SetDefaultLocationTask task = new SetDefaultLocationTask(loc);
    		task.execute();					
		}
    	
    	public void onProviderDisabled(String provider){}
    	public void onProviderEnabled(String provider) {}
    	public void onStatusChanged(String provider, int status, Bundle extras) {}
    }
		
	/**
	 * Runs the reverse lookup in Utility.getLocation off the main thread and stores the non-empty
	 * parts of the result as preferences.
	 */
	private class SetDefaultLocationTask extends AsyncTask<Void, Void, Void>{
		
		private Location location;
		
		public SetDefaultLocationTask(Location location) {
			this.location = location;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
									
			// The done flag is set only when a country code comes back. A failed lookup leaves
			// getDidSetHostSiteDefaults false, so the next fresh-start sync that passes the
			// throttle requests a location again.
			Utility.LocationHolder locationHolder = Utility.getLocation(CBActivity.this, location.getLatitude(), location.getLongitude());
			if (!Utility.isStringNullOrEmpty(locationHolder.countryCode)) {
				String hostSite = Utility.getHostSiteForCountry(locationHolder.countryCode);
				AppPreferences.setDefaultHostSiteForSearch(CBActivity.this, hostSite);
				AppPreferences.setDidSetHostSiteDefaults(CBActivity.this, true);
				
				// If the device host site is still US or UK, replace it with the site for the located country
				if (AppPreferences.getDefaultHostSiteForDevice(CBActivity.this).toLowerCase().equals("us") || 
						AppPreferences.getDefaultHostSiteForDevice(CBActivity.this).toLowerCase().equals("uk")) {
					// The comparison ignores case: a device site of "US" or "uk" is replaced with
					// the located country's site, and any other device site is kept.
					AppPreferences.setDefaultHostSiteForDevice(CBActivity.this, hostSite);
				}				
			}
			
			// City and state are saved independently, each only when present, so a partial result
			// still fills in what it can.
			if (!Utility.isStringNullOrEmpty(locationHolder.city)) {
				AppPreferences.setDefaultCity(CBActivity.this, locationHolder.city);
			}
			
			if (!Utility.isStringNullOrEmpty(locationHolder.state)) {
				AppPreferences.setDefaultState(CBActivity.this, locationHolder.state);
			}
						
			return null;
		}
	}
	
}
