/*
 * Builds a job-search dialog whose form takes keywords, a location and a country, plus company,
 * radius, posting age, employment types and job categories when the more-options box is checked;
 * submitting turns the form into a SearchCriteriaModel, stores it in search history through
 * SearchCriteriaLoader and starts JobResults with it. The form is inflated once in onCreateDialog
 * and kept in searchJobsView, which onResume, doSearch and every listener read, and picking a
 * history entry refills the form from that entry. The location field switches between typed text
 * and a device fix: tapping the location button registers a listener on each enabled provider and
 * starts LocationTimeoutAsync, and whichever finishes first, a fix in onLocationChanged or the
 * timer's onLocationTimeout, stops the updates and closes the wait dialog. isUsingCurrentLoc,
 * locCityState, savedLocationInput and isShown survive recreation through onSaveInstanceState.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrerix.SugarDrone.Activities.JobResults;
import com.cyrerix.SugarDrone.Adapters.SearchCriteriaAdapter;
import com.cyrerix.SugarDrone.Components.MultiSelectSpinner;
import com.cyrerix.SugarDrone.Loaders.SearchCriteriaLoader;
import com.cyrerix.SugarDrone.Models.SearchCriteriaModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.AppPreferences;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class SearchJobsFragment extends CBDialogFragment {

	/**
	 * Kept as a field so onPause can dismiss the failure alert if it is still on screen.
	 */
	private AlertDialog locationFailureAlert;

	/**
	 * Obtained in onCreateDialog; used to list enabled providers and to register and remove
	 * locListener.
	 */
	private LocationManager locManager;

	/**
	 * Replaced on every tap of the location button; removed on a fix, a timeout, a cancelled wait
	 * dialog or onPause.
	 */
	private LocationListener locListener;

	private ProgressDialog locWaitDialog;

    /**
     * Either "City, State", just the city, or a latitude, separator, longitude string when no city
     * resolves; it is the search location while isUsingCurrentLoc is true and is saved under the
     * key "locCoords".
     */
    private String locCityState;
    /**
     * Country code from the reverse lookup, set only together with a city; it is not written to
     * the saved instance state.
     */
    private String locCountry;

	/**
	 * True only after a fix has been accepted in onLocationChanged; cleared by the cancel button
	 * that updateLocationUI binds.
	 */
	private boolean isUsingCurrentLoc = false;

	private View searchJobsView;
	
	private ArrayAdapter<SearchCriteriaModel> searchHistoryAdapter;
	
	private Spinner radiusSpinner;
	
	private Spinner searchHistoryList;
	
	private Spinner postedSpinner;
	
	private MultiSelectSpinner employmentTypesSpinner;
	
	private MultiSelectSpinner jobCategorySpinner;
	
	private Spinner country;
	
	private List<SearchCriteriaModel> searchHistory;

	private CheckBox toggleMoreOptions;

	/**
	 * Text the user typed before switching to current location, shown again by updateLocationUI
	 * when current location is turned off.
	 */
	private String savedLocationInput;

	/**
	 * Mirrors the more-options checkbox; doSearch copies company, radius, days, employment types
	 * and categories only while it is true.
	 */
	private boolean isShown = false;
	
	/**
	 * Default selections, reapplied by wipeOutSearchFields before a history entry is copied into
	 * the form.
	 */
	private int defaultCountryIndex = 0;
	private int defaultDaysIndex;
	private int defaultRadiusIndex;
	
	/**
	 * Running timeout for the current location request, or null if none was started.
	 */
	private LocationTimeoutAsync locTimeout;
	
	/**
	 * Besides cancelling the timer, references are nulled; listeners check searchJobsView for
	 * null, so callbacks that arrive after this do nothing.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (locTimeout != null) {
			locTimeout.cancel(true);
		}
		
		searchHistoryAdapter = null;
		searchHistoryList = null;
		searchHistory = null;
		locWaitDialog = null;
		locManager = null;
		searchJobsView = null;
		if (employmentTypesSpinner != null) {
			employmentTypesSpinner.doDestroy();
			employmentTypesSpinner = null;
		}
		if (jobCategorySpinner != null) {
			jobCategorySpinner.doDestroy();
			jobCategorySpinner = null;
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// History is reloaded on every resume so the list and its count reflect searches made
		// while this screen was paused. The adapter is refilled in place: a new one would select
		// the newest entry again and overwrite what the form holds.
		if(searchJobsView != null) {
			searchHistory = SearchCriteriaLoader.selectSearchHistory(this.getSherlockActivity());
			searchHistoryAdapter.clear();
			for (SearchCriteriaModel m : searchHistory) {
				searchHistoryAdapter.add(m);
			}
			if(searchHistory != null
					&& searchHistory.size() > 0) {
				if(searchJobsView.findViewById(R.id.sr_recent_search)!=null){
					searchJobsView.findViewById(R.id.sr_recent_search).setVisibility(View.VISIBLE);						
					TextView recentSearchText = (TextView)this.searchJobsView.findViewById(R.id.sr_recent_search);
					recentSearchText.setText(getResources().getQuantityString(R.plurals.sr_recent_search, searchHistory.size(), searchHistory.size()));
				}
				
				searchJobsView.findViewById(R.id.sr_search_history_wrap_view).setVisibility(View.VISIBLE);
			}
			else if(searchJobsView.findViewById(R.id.sr_search_history_wrap_view)!=null){
				searchJobsView.findViewById(R.id.sr_search_history_wrap_view).setVisibility(View.GONE);
			}
			
			if (employmentTypesSpinner != null)
				employmentTypesSpinner.updateSelectedItems();
			
			if (jobCategorySpinner != null)
				jobCategorySpinner.updateSelectedItems();

			// A location passed in or typed is kept, so updateLocationUI shows it again.
			if (!isUsingCurrentLoc) {
				savedLocationInput = ((TextView) searchJobsView.findViewById(R.id.sr_location)).getText().toString();
			}
            updateLocationUI();
				
			if(isShown) {
				updateAdvSearchUI(isShown);
			}		
			
			
			// Reached only when the field has no current, passed or typed location to show.
			TextView location = (TextView)searchJobsView.findViewById(R.id.sr_location);
			// A current, passed or typed location stays as updateLocationUI shows it.
			if (isUsingCurrentLoc || !Utility.isStringNullOrEmpty(savedLocationInput)) {
				return;
			}
			// An empty field is prefilled from the most recent history entry. Otherwise the default
			// city and state are joined, e.g. "X, Y", or just one of them if only that one is set.
			if(searchHistory != null &&
					searchHistory.size() > 0) {
				location.setText(searchHistory.get(0).getLocation());
			} else {
				String defaultCity = AppPreferences.getDefaultCity(getSherlockActivity());
				String defaultState = AppPreferences.getDefaultState(getSherlockActivity());
				String newLocation = "";
				if (!Utility.isStringNullOrEmpty(defaultCity)) {
					newLocation = defaultCity;
				}
				if (!Utility.isStringNullOrEmpty(defaultState)) {
					if (!Utility.isStringNullOrEmpty(newLocation)) {
						newLocation += ", ";
					}
					newLocation += defaultState;
				}
				
				location.setText(newLocation);
			}
		}		
	}

	/**
	 * Holds the fragment only through a WeakReference, so a pending timer does not keep a
	 * destroyed fragment reachable.
	 */
	private static class LocationTimeoutAsync extends AsyncTask<Void, Void, Void> {

		private WeakReference<SearchJobsFragment> caller;

		public LocationTimeoutAsync(SearchJobsFragment fragment) {
			caller = new WeakReference<SearchJobsFragment>(fragment);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Wait length comes from an integer resource, read on the background thread.
			int locationListenSeconds = SocratesApp.getAppResources().getInteger(R.integer.location_timeout_seconds);
			
			SocratesApp.log("Location timeout async is waiting (" + String.valueOf(locationListenSeconds) + " seconds)");
			// cancel(true) interrupts the wait, so a cancelled timer frees the executor at once; the
			// cancelled flag suppresses the callback. Example: a resource value of 20 sleeps 20000 ms.
			try {
				Thread.sleep(locationListenSeconds * 1000);
			} catch (InterruptedException e) {
				// cancelled
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... params) {
		}

		@Override
		protected void onPostExecute(Void param) {
			// The fragment may already be collected; then the timeout is dropped without any UI
			// work. AsyncTask calls this only if the task was not cancelled.
			SearchJobsFragment fragment = caller.get();
			if (fragment != null) {
				SocratesApp.logFlurry("Search Jobs - Find Current Location Timeout");
				SocratesApp.log("Location timeoutasync is done waiting");
				fragment.onLocationTimeout();
			}
		}
	}

	public SearchJobsFragment() {
	}

	/**
	 * The two arguments are read in onCreateDialog only on a fresh start; after recreation the
	 * saved state is used instead.
	 */
	public static SearchJobsFragment newInstance(String keywords, String location) {
		SearchJobsFragment searchJobsFragment = new SearchJobsFragment();
		
		Bundle args = new Bundle();
		args.putString("keywords", keywords);
		args.putString("location", location);
		searchJobsFragment.setArguments(args);
		
		return searchJobsFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get the layout inflater
		
		LayoutInflater factory = LayoutInflater.from(this.getSherlockActivity());
		final View view = factory.inflate(R.layout.search_jobs, null);
		searchJobsView = view;

		// A null bundle means a fresh dialog, so arguments prefill keywords and location;
		// otherwise the location mode, panel state and typed location come from
		// onSaveInstanceState.
		if (savedInstanceState == null) {
			isUsingCurrentLoc = false;
			isShown = false;

			Bundle args = getArguments();
			if(args != null) {
				String location = args.getString("location");
				String keywords = args.getString("keywords");

				EditText keywordsField = ((EditText) view.findViewById(R.id.sr_keywords));
				keywordsField.setText(keywords);

				EditText locationText = (EditText) searchJobsView.findViewById(R.id.sr_location);
				locationText.setText(location);
			}
		} else {
			isUsingCurrentLoc = savedInstanceState.getBoolean("isUsingCurrentLoc");
			// The key "locCoords" holds locCityState, whatever form it has.
			locCityState = savedInstanceState.getString("locCoords");
			savedLocationInput = savedInstanceState.getString("savedLocationInput");
			isShown = savedInstanceState.getBoolean("isShown");
		}

		locManager = (LocationManager) getSherlockActivity().getSystemService(Context.LOCATION_SERVICE);

		// The current-location button is made visible only when at least one provider is enabled.
		if (locManager.getProviders(true).size() > 0) {
			view.findViewById(R.id.sr_toggle_current_location).setVisibility(View.VISIBLE);
		} else {
			SocratesApp.logFlurry("Search Jobs - No Location Providers");
		}

		((CheckBox)view.findViewById(R.id.sr_exclude_nationwide)).setChecked(true);
		((CheckBox)view.findViewById(R.id.sr_exclude_non_mobile_apply)).setChecked(false);

		if(toggleMoreOptions == null) {
			toggleMoreOptions = (CheckBox) view.findViewById(R.id.sr_toggle_more_options);
			toggleMoreOptions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					isShown = isChecked;

					if (isShown) {
						SocratesApp.logFlurry("Search Jobs - Show More Options ");
					} else {
						SocratesApp.logFlurry("Search Jobs - Hide More Options");
					}

					updateAdvSearchUI(isShown);
				}
			});
		}

		if(radiusSpinner == null) {
			int radius_resource = 0;
			// The resource string is parsed with Boolean.parseBoolean, so only "true" in any
			// letter case picks the miles list; any other value picks the kilometre list.
			if (Boolean.parseBoolean(SocratesApp.getAppResources().getString(R.string.sr_uses_miles))) {
				radius_resource = R.array.sr_location_radius_list;
			} else {
				radius_resource = R.array.sr_location_radius_km_list;
			}
			radiusSpinner = ((Spinner)view.findViewById(R.id.sr_location_radius));
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getSherlockActivity(),radius_resource, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			radiusSpinner.setAdapter(adapter);
			// Index 3 is the fourth entry of whichever radius list was chosen.
			defaultRadiusIndex = 3;
			radiusSpinner.setSelection(defaultRadiusIndex);
		}

		if(postedSpinner == null) {
			postedSpinner = ((Spinner)view.findViewById(R.id.sr_within_time));
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getSherlockActivity(), R.array.sr_within_time_list, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			postedSpinner.setAdapter(adapter);
			// The default age is the position of the entry "30" in the list.
			defaultDaysIndex = adapter.getPosition("30");
			postedSpinner.setSelection(defaultDaysIndex);
			
			postedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					if (searchJobsView != null) {
						// Each entry must be an integer string; for entry "7", day is 7 and the
						// plural resource chooses its form for 7.
						int day = Integer.parseInt(postedSpinner.getSelectedItem().toString());
						TextView unitText = ((TextView)searchJobsView.findViewById(R.id.sr_within_time_unit));
						unitText.setText(getResources().getQuantityString(R.plurals.sr_within_time_unit, day, day));
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
				
			});
		}

		if(employmentTypesSpinner==null){
			employmentTypesSpinner = (MultiSelectSpinner)view.findViewById(R.id.sr_employment_type);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getSherlockActivity(), R.array.sr_employment_type_list, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.select_dialog_multichoice);
			employmentTypesSpinner.setAdapter(adapter);
			employmentTypesSpinner.setDefaultAllSelect(true);	
		}
		
		if (jobCategorySpinner == null) {
			jobCategorySpinner = (MultiSelectSpinner)view.findViewById(R.id.sr_job_category);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getSherlockActivity(), android.R.layout.simple_spinner_item, SearchCriteriaLoader.getJobCategoriesValue(getSherlockActivity()));
			adapter.setDropDownViewResource(android.R.layout.select_dialog_multichoice);
			jobCategorySpinner.setAdapter(adapter);
			jobCategorySpinner.setDefaultAllSelect(false);
		}

		if (country == null) {
			country = ((Spinner)view.findViewById(R.id.sr_country));
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getSherlockActivity(), R.array.searchable_countries_values, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			country.setAdapter(adapter);
			
			//select default country in spinner based on the default host site for search
			CharSequence[] countryKeys = SocratesApp.getAppResources().getStringArray(R.array.searchable_countries_keys);
			String defaultHostSiteForSearch = AppPreferences.getDefaultHostSiteForSearch(
					getSherlockActivity())
					.toLowerCase();
			
			for (int i = 0; i < countryKeys.length; i++) {
				if (defaultHostSiteForSearch.equals(countryKeys[i].toString().toLowerCase())) {
					//found match
					defaultCountryIndex = i;
					break;
				}
			}
			
			country.setSelection(defaultCountryIndex);
			
			country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					if (searchJobsView != null) {
						String country = "";
						CharSequence[] countryKeys = SocratesApp.getAppResources().getStringArray(R.array.searchable_countries_keys);
						// Position 0 and any out-of-range position both resolve to key 0.
						if (position > 0 && position < countryKeys.length) {
							country = countryKeys[position].toString();
						} else {
							country = countryKeys[0].toString();
						}
						
						//update nationwide visibility of display
						View nationwideRow = searchJobsView.findViewById(R.id.sr_nationwide_row);
						// The nationwide row is shown only for countries
						// Utility.countryHasNationwideJobs accepts.
						if (Utility.countryHasNationwideJobs(country)) {
							nationwideRow.setVisibility(View.VISIBLE);
						}
						else {
							nationwideRow.setVisibility(View.GONE);
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
				
		    });
		}

		// data population
		searchHistory = SearchCriteriaLoader.selectSearchHistory(this.getSherlockActivity());
		updateSearchHistoryList(view);

		// final settings
		final AlertDialog dialog = new AlertDialog.Builder(this.getSherlockActivity())
				.setTitle(this.getString(R.string.search_jobs_title))
				.setView(view)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				})
				.create();
		
		Button cancelButton = ((Button) view.findViewById(R.id.search_button_cancel));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		Button submitButton = ((Button) view.findViewById(R.id.search_button_search));
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// doSearch runs before dismiss because it reads the form through searchJobsView.
				doSearch();
				dialog.dismiss();
			}
		});
		
		
		return dialog;
	}
	
	/**
	 * Reads every form field, builds the criteria, saves them to history and starts JobResults;
	 * does nothing once searchJobsView is null.
	 */
	private void doSearch(){
		if(searchJobsView != null) {

			SocratesApp.logFlurry("Search Jobs - Search Submit");

			EditText keywordField = ((EditText) searchJobsView.findViewById(R.id.sr_keywords));

			// retrieve selected keywords
			String keywords = keywordField.getText().toString();

			// retrieve selected location
			String location;
			// In current-location mode the field may show only a label, so locCityState is used
			// instead of the field text.
			if (isUsingCurrentLoc)
				location = locCityState;
			else
				location = ((EditText) searchJobsView.findViewById(R.id.sr_location)).getText().toString();

			// retrieve selected company
			String company = ((EditText)searchJobsView.findViewById(R.id.sr_company)).getText().toString();

			// retrieve selected distance
			String radius = ((Spinner)searchJobsView.findViewById(R.id.sr_location_radius)).getSelectedItem().toString();
			
			String days = ((Spinner)searchJobsView.findViewById(R.id.sr_within_time)).getSelectedItem().toString();

			Resources res = getResources();
			// The key and value arrays are parallel: if the display values at indexes 1 and 3 are
			// selected, employmentKeysForTypes holds keys 1 and 3, which are joined as "key1,key3"
			// below.
			CharSequence[] employmentKeys = res.getStringArray(R.array.sr_employment_type_key_list);
			CharSequence[] employmentValues = res.getStringArray(R.array.sr_employment_type_list);
			List<CharSequence> selectedEmploymentTypes = employmentTypesSpinner.getSelections();
			List<String> employmentKeysForTypes = new ArrayList<String>();
			
			for (int i = 0; i < employmentValues.length; i++) {
				if (selectedEmploymentTypes.contains(employmentValues[i])) {
					employmentKeysForTypes.add(employmentKeys[i].toString());
				}
			}
			
			String country = "";
			CharSequence[] countryKeys = res.getStringArray(R.array.searchable_countries_keys);
			int selectedCountryIndex = ((Spinner)this.searchJobsView.findViewById(R.id.sr_country)).getSelectedItemPosition();
			// Same mapping as the country listener: position 0 or an out-of-range position gives
			// key 0.
			if (selectedCountryIndex > 0 && selectedCountryIndex < countryKeys.length) {
				country = countryKeys[selectedCountryIndex].toString();
			} else {
				country = countryKeys[0].toString();
			}
			// The chosen country becomes the default that onCreateDialog selects next time.
			AppPreferences.setDefaultHostSiteForSearch(getSherlockActivity(), country);
			
			List<CharSequence> selectedCategories = jobCategorySpinner.getSelections();
			
			SearchCriteriaModel criteria = new SearchCriteriaModel();
			
			if(!Utility.isStringNullOrEmpty(keywords)) {
				criteria.setKeyword(keywords);
			}

			if(!Utility.isStringNullOrEmpty(location)) {
				// A coordinate string is reverse-geocoded through Utility.getLocationString and
				// stays as coordinates if that returns empty; a split into anything other than two
				// parts sets the location to "".
				if(location.contains(this.getText(R.string.sr_lat_long_seperator))) {
					String[] latlong = location.split(this.getString((R.string.sr_lat_long_seperator)));
					if(latlong.length == 2) 
					{
						String geocodedLocation = Utility.getLocationString(this.getSherlockActivity(), latlong[0], latlong[1]);
						if(!Utility.isStringNullOrEmpty(geocodedLocation)) {
							location = geocodedLocation;
						}
					}
					else {
						location = "";
					}
				}
				criteria.setLocation(location);
			}
	    	criteria.setIsExcludeNationwide(((CheckBox)searchJobsView.findViewById(R.id.sr_exclude_nationwide)).isChecked());
	    	criteria.setIsExcludeNonMobileApply(((CheckBox)searchJobsView.findViewById(R.id.sr_exclude_non_mobile_apply)).isChecked());

			// Advanced values are taken only while the panel is open, so hidden selections never
			// reach the criteria.
			if (isShown) {
				if (!Utility.isStringNullOrEmpty(company)) {
					criteria.setCompany(company);
				}

				if (!Utility.isStringNullOrEmpty(radius)) {
					criteria.setRadius(radius);
				}
				
				if (!Utility.isStringNullOrEmpty(days)) {
					criteria.setDays(days);
				}
				
				if (selectedEmploymentTypes.size() > 0) {
					// The stored value is the comma-joined keys, not the display values; the
					// history listener maps them back.
					criteria.setEmploymentType(StringUtils.join(employmentKeysForTypes, ","));
				}
				
				if (selectedCategories.size() > 0) {
					criteria.setJobCategories(StringUtils.join(selectedCategories, ","));
				}
			}
			
			criteria.setCountry(country);
			
			// History is reloaded after the insert and the existing adapter refilled, so the
			// spinner keeps its selection and does not reset the form.
			SearchCriteriaLoader.insertNoDuplicate(this.getSherlockActivity(), criteria);
			searchHistory = SearchCriteriaLoader.selectSearchHistory(this.getSherlockActivity());
			searchHistoryAdapter.clear();
			for (SearchCriteriaModel m : searchHistory){
				searchHistoryAdapter.add(m);
			}
			
			Intent intent = new Intent(this.getSherlockActivity(), JobResults.class);
			// With CLEAR_TOP and SINGLE_TOP, an existing JobResults in the task is brought forward
			// and given this intent instead of a new one being stacked.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("searchCriteria", criteria);
			startActivity(intent);			
		}
	}
	
	/**
	 * Shows or hides the history block by count, creates the adapter that onResume and doSearch
	 * later refill, and wires selection of an entry to copy it into the form.
	 */
	private void updateSearchHistoryList(View view) {
		if(searchHistory != null
				&& searchHistory.size() > 0) {
			if(view.findViewById(R.id.sr_recent_search)!=null){
				view.findViewById(R.id.sr_recent_search).setVisibility(View.VISIBLE);						
				TextView recentSearchText = (TextView)view.findViewById(R.id.sr_recent_search);
				recentSearchText.setText(getResources().getQuantityString(R.plurals.sr_recent_search, searchHistory.size(), searchHistory.size()));
			}
			
			view.findViewById(R.id.sr_search_history_wrap_view).setVisibility(View.VISIBLE);
		}
		else if(view.findViewById(R.id.sr_search_history_wrap_view)!=null){
			view.findViewById(R.id.sr_search_history_wrap_view).setVisibility(View.GONE);
		}
		
		searchHistoryAdapter = new SearchCriteriaAdapter(getSherlockActivity(), searchHistory);

		searchHistoryList = (Spinner)view.findViewById(R.id.sr_recent_search_list);
		// The prompt takes the plural form for the entry count.
		searchHistoryList.setPrompt(getResources().getQuantityString(R.plurals.sr_recent_search, searchHistoryAdapter.getCount()));
		searchHistoryList.setAdapter(searchHistoryAdapter);

		// Runs on every selection change of the history spinner and overwrites the form with the
		// chosen entry.
		searchHistoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (searchJobsView != null) {
					SocratesApp.logFlurry("Search Jobs - Made History Selection");

					// Clearing first means fields the entry does not set fall back to defaults
					// instead of keeping earlier values.
					wipeOutSearchFields();
					SearchCriteriaModel criteria = searchHistoryAdapter.getItem(position);
					if(!Utility.isStringNullOrEmpty(criteria.getKeyword())) {
						((TextView)searchJobsView.findViewById(R.id.sr_keywords)).setText(criteria.getKeyword());
					}
					if(!Utility.isStringNullOrEmpty(criteria.getLocation())) {
						((TextView)searchJobsView.findViewById(R.id.sr_location)).setText(criteria.getLocation());
					}
					((CheckBox) searchJobsView.findViewById(R.id.sr_exclude_nationwide)).setChecked(criteria.getIsExcludeNationwide());
					((CheckBox) searchJobsView.findViewById(R.id.sr_exclude_non_mobile_apply)).setChecked(criteria.getIsExcludeNonMobileApply());
					
					if (!Utility.isStringNullOrEmpty(criteria.getCountry())) {
						Spinner countrySpinner = (Spinner)searchJobsView.findViewById(R.id.sr_country);
						CharSequence[] countryKeys = SocratesApp.getAppResources().getStringArray(R.array.searchable_countries_keys);
						for (int i = 0; i < countryKeys.length; i++) {
							// Country keys are compared in lower case using Locale.US, so letter
							// case in the stored country does not matter.
							if (countryKeys[i].toString().toLowerCase(Locale.US).equals(criteria.getCountry().toLowerCase(Locale.US))) {
								countrySpinner.setSelection(i);
								break;
							}
						}
					}

					// An entry with no advanced values and exclude-nationwide checked collapses
					// the panel; any advanced value, or exclude-nationwide unchecked alone, opens
					// it and copies the values in.
					if (Utility.isStringNullOrEmpty(criteria.getCompany()) 
					&&  Utility.isStringNullOrEmpty(criteria.getRadius())
					&&  Utility.isStringNullOrEmpty(criteria.getDays())
					&&  Utility.isStringNullOrEmpty(criteria.getEmploymentType())
					&&  Utility.isStringNullOrEmpty(criteria.getJobCategories())
					&& criteria.getIsExcludeNationwide()) {
						if (isShown) {
							isShown = false;
							updateAdvSearchUI(isShown);
						}
					} else {
						if (!isShown) {
							isShown = true;
							updateAdvSearchUI(isShown);
						}

						if (!Utility.isStringNullOrEmpty(criteria.getCompany())) {
							((TextView)searchJobsView.findViewById(R.id.sr_company)).setText(criteria.getCompany());
						}

						if(!Utility.isStringNullOrEmpty(criteria.getRadius())) {
							Resources resource = getResources();
							// the list the radius spinner was built from: miles or km
							String[] list = resource.getStringArray(Boolean.parseBoolean(SocratesApp.getAppResources().getString(R.string.sr_uses_miles))
									? R.array.sr_location_radius_list : R.array.sr_location_radius_km_list);
							int pos = Utility.getItemPosition(list, criteria.getRadius());
							// A value not found in its list (position -1) leaves that spinner at
							// the default wipeOutSearchFields set.
							if(pos > -1) {
								((Spinner)searchJobsView.findViewById(R.id.sr_location_radius)).setSelection(pos);
							}
						}
						
						if(!Utility.isStringNullOrEmpty(criteria.getCountry())) {
							Resources resource = getResources();
							String[] list = resource.getStringArray(R.array.searchable_countries_keys);
							int pos = Utility.getItemPosition(list, criteria.getCountry());
							if(pos > -1) {
								((Spinner)searchJobsView.findViewById(R.id.sr_country)).setSelection(pos);
							}
						}
						
						if(!Utility.isStringNullOrEmpty(criteria.getDays())) {
							Resources resource = getResources();
							String[] list = resource.getStringArray(R.array.sr_within_time_list);
							int pos = Utility.getItemPosition(list, criteria.getDays());
							if(pos > -1) {
								((Spinner)searchJobsView.findViewById(R.id.sr_within_time)).setSelection(pos);
							}
						}
						
						if(!Utility.isStringNullOrEmpty(criteria.getEmploymentType())) {
							Resources resource = getResources();
							String[] keys = resource.getStringArray(R.array.sr_employment_type_key_list);
							String[] values = resource.getStringArray(R.array.sr_employment_type_list);
							List<CharSequence> selection = new ArrayList<CharSequence>();
							// Stored employment types are comma-joined keys from doSearch; each
							// key's index gives the display value in the parallel array.
							String[] selectionInput = criteria.getEmploymentType().split(",");

							for (String curSelection : selectionInput) {
								int pos = Utility.getItemPosition(keys, curSelection);
								selection.add(values[pos]);
							}

							employmentTypesSpinner.setSelections(selection);
						}
						
						if (!Utility.isStringNullOrEmpty(criteria.getJobCategories())) {
							List<CharSequence> selection = new ArrayList<CharSequence>();
							// Categories were stored as the display strings themselves, so
							// splitting on commas restores the selection directly.
							String[] selectedJobCategories = criteria.getJobCategories().split(",");
							Collections.addAll(selection, selectedJobCategories);
							jobCategorySpinner.setSelections(selection);
						}
					}
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing.
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Keeps the soft keyboard hidden when the dialog first appears.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * setChecked fires the checkbox listener only when the state changes; that listener sets
	 * isShown and calls this method again, where the state already matches, so the calls stop
	 * after one round.
	 */
	private void updateAdvSearchUI(boolean isShown) {
		toggleMoreOptions.setChecked(isShown);

		View moreOptions = searchJobsView.findViewById(R.id.sr_more_options);
		moreOptions.setVisibility(isShown? View.VISIBLE: View.GONE);		
	}

	/**
	 * Resets fields to the defaults onCreateDialog set; country and job categories are left as
	 * they are.
	 */
	private void wipeOutSearchFields() {
		if (searchJobsView != null) {
			((TextView)searchJobsView.findViewById(R.id.sr_keywords)).setText("");
			((TextView)searchJobsView.findViewById(R.id.sr_location)).setText("");
			((CheckBox)searchJobsView.findViewById(R.id.sr_exclude_nationwide)).setChecked(true);
			((CheckBox)searchJobsView.findViewById(R.id.sr_exclude_non_mobile_apply)).setChecked(false);
			((TextView)searchJobsView.findViewById(R.id.sr_company)).setText("");
			((Spinner)searchJobsView.findViewById(R.id.sr_location_radius)).setSelection(defaultRadiusIndex);
			((Spinner)searchJobsView.findViewById(R.id.sr_within_time)).setSelection(defaultDaysIndex);
			((Spinner)searchJobsView.findViewById(R.id.sr_employment_type)).setSelection(0);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// locCountry is not saved, so after recreation the country is not reselected from it.
		outState.putBoolean("isUsingCurrentLoc", isUsingCurrentLoc);
		outState.putString("locCoords", locCityState);
		outState.putString("savedLocationInput", savedLocationInput);
		outState.putBoolean("isShown", isShown);
	}

	/**
	 * Any location request still running is abandoned here; isUsingCurrentLoc stays false unless a
	 * fix was already accepted, so the user has to tap the button again.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (locTimeout != null) {
			locTimeout.cancel(true);
		}

		if (locManager != null && locListener != null) {
			locManager.removeUpdates(locListener);
		}

		if (locWaitDialog != null && locWaitDialog.isShowing()) {
			locWaitDialog.dismiss();
		}

		if (locationFailureAlert != null && locationFailureAlert.isShowing()) {
			locationFailureAlert.dismiss();
		}
	}	
	
	
	/**
	 * Selects the first country key equal to hostSite ignoring case; with no match the selection
	 * is left unchanged.
	 */
	private void setCountryDropDownForHostSite(String hostSite) {
		Spinner countrySpinner = (Spinner)searchJobsView.findViewById(R.id.sr_country);
		CharSequence[] countryKeys = SocratesApp.getAppResources().getStringArray(R.array.searchable_countries_keys);
		for (int i = 0; i < countryKeys.length; i++) {
			if (countryKeys[i].toString().toLowerCase().equals(hostSite.toLowerCase())) {
				countrySpinner.setSelection(i);
				break;
			}
		}
	}
        
	/**
	 * Switches the location field and button between current-location mode and typed mode, binding
	 * a fresh click listener each time, so each toggle comes back through this method.
	 */
	private void updateLocationUI() {
		EditText location = (EditText) searchJobsView.findViewById(R.id.sr_location);
		final ImageButton toggleCurrentLocation = (ImageButton) searchJobsView.findViewById(R.id.sr_toggle_current_location);

		if (isUsingCurrentLoc) {
			// A coordinate fallback is shown as the current-location label rather than raw
			// numbers; doSearch still sends locCityState.
			if (locCityState != null && locCityState.contains(this.getString((R.string.sr_lat_long_seperator)))) {
				location.setText(R.string.sr_current_location);
			} else {
				location.setText(locCityState);
			}
			
			if (!Utility.isStringNullOrEmpty(locCountry)) {
				// The geocoded country code is mapped to a host site to pick the matching country
				// entry.
				setCountryDropDownForHostSite(Utility.getHostSiteForCountry(locCountry));
			}
			
			location.setTextColor(getResources().getColor(R.color.disabled_text));
			location.setEnabled(false);
			location.setFocusable(false);
			location.setFocusableInTouchMode(false);
			
			toggleCurrentLocation.setImageResource(R.drawable.button_cancel);
			toggleCurrentLocation.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SocratesApp.logFlurry("Search Jobs - Disabled Current Location");

					// With the flag cleared, the call below takes the typed branch and restores
					// savedLocationInput.
					isUsingCurrentLoc = false;
					updateLocationUI();
				}
			});
		} else {
			location.setText(savedLocationInput);

			location.setTextColor(getResources().getColor(R.color.primary_text));
			location.setEnabled(true);
			location.setFocusable(true);
			location.setFocusableInTouchMode(true);
			
			toggleCurrentLocation.setImageResource(R.drawable.button_loc);
			toggleCurrentLocation.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SocratesApp.logFlurry("Search Jobs - Enabled Current Location");

					// A new wait dialog is created on each tap; cancelling it stops the timer and
					// the location updates.
					locWaitDialog = new ProgressDialog(getSherlockActivity());
					locWaitDialog.setMessage(getResources().getString(R.string.sr_finding_location));
					locWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							SocratesApp.logFlurry("Search Jobs - Find Current Location Cancelled");

							if (locTimeout != null) {
								locTimeout.cancel(true);
							}
							if (locManager != null && locListener != null) {
								locManager.removeUpdates(locListener);
							}
						}
					});
					locWaitDialog.show();

					locListener = new LocationListener() {
						@Override
						public void onStatusChanged(String provider, int status, Bundle extras) {
						}

						@Override
						public void onProviderEnabled(String provider) {
						}

						@Override
						public void onProviderDisabled(String provider) {
						}

						@Override
						public void onLocationChanged(Location location) {
							// Fixes are ignored once one has been accepted, or after the fragment
							// has lost its activity or view.
							if (getSherlockActivity() != null && searchJobsView != null && !isUsingCurrentLoc) {
								EditText locationInput = ((EditText)searchJobsView.findViewById(R.id.sr_location));
								// The typed text is saved so turning current location off later
								// restores it.
								if (locationInput.getText() != null) {
									savedLocationInput = locationInput.getText().toString();
								}
								Utility.LocationHolder locationHolder = Utility.getLocation(
										getSherlockActivity().getApplicationContext(),
										location.getLatitude(),
										location.getLongitude());
								// A city name is used only if a country code is also known. The
								// state is optional: city "X" with state "Y" gives "X, Y", and
								// with no state just "X". A place from an earlier lookup is not
								// kept for this fix.
								locCityState = null;
								locCountry = null;
								if (!Utility.isStringNullOrEmpty(locationHolder.city) && !Utility.isStringNullOrEmpty(locationHolder.countryCode)) {
									locCityState = locationHolder.city;
									if (!Utility.isStringNullOrEmpty(locationHolder.state)) {
										locCityState += ", " + locationHolder.state;
									}
									
									locCountry = locationHolder.countryCode;
								}

								// fall back to raw coordinates when no city could be resolved
								if (Utility.isStringNullOrEmpty(locCityState)) {
									// Latitude 1.5 and longitude 2.5 give "1.5", the separator
									// string, then "2.5"; doSearch and updateLocationUI detect
									// this form by the separator.
									locCityState = "" + location.getLatitude() + getText(R.string.sr_lat_long_seperator) + location.getLongitude();
								}

								if (!Utility.isStringNullOrEmpty(locCityState)) {
									SocratesApp.logFlurry("Search Jobs - Find Current Location Success");
									SocratesApp.log("Location found, provider = " + location.getProvider() + " (" + locCityState + ")");
									// Accepting the fix cancels the timer and removes the
									// listener, so the first fix from any provider wins.
									isUsingCurrentLoc = true;

									if (locTimeout != null) {
										locTimeout.cancel(true);
									}

									if (locManager != null && locListener != null) {
										locManager.removeUpdates(locListener);
									}

									if (locWaitDialog != null && locWaitDialog.isShowing()) {
										locWaitDialog.dismiss();
									}

									updateLocationUI();
								} else {
                                    isUsingCurrentLoc = false;
                                }
							}
						}
					};

					for (String providerName : locManager.getProviders(true)) {
						// A minimum time of 0 ms and distance of 0 m ask each provider for updates
						// as soon as it has them.
						locManager.requestLocationUpdates(providerName, 0L, 0.0F, locListener);
						SocratesApp.log("Registered location provider: " + providerName);
					}

					// The timer starts after all providers are registered and runs until a fix, a
					// cancel, onPause or onDestroy cancels it.
					locTimeout = new LocationTimeoutAsync(SearchJobsFragment.this);
					locTimeout.execute();
				}
			});
		}
	}

	/**
	 * Shown only while an activity is attached; stored so onPause can close it.
	 */
	private void showLocationFailureAlert() {
		if (getSherlockActivity() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
			builder.setMessage(getResources().getString(R.string.sr_failed_location))
					.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			locationFailureAlert = builder.create();
			locationFailureAlert.show();
		}
	}

	/**
	 * Called from the timer's onPostExecute when no fix came in time: stops the updates, closes
	 * the wait dialog and shows the alert, leaving isUsingCurrentLoc false so the field stays
	 * editable.
	 */
	private void onLocationTimeout() {
		if (locManager != null && locListener != null) {
			locManager.removeUpdates(locListener);
		}

		if (locWaitDialog != null && locWaitDialog.isShowing()) {
			locWaitDialog.dismiss();
		}

		showLocationFailureAlert();
	}

}
