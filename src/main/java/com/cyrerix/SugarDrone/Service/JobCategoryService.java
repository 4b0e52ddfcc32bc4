/*
 * Clears the stored job categories and then reloads them from the server into the database, in
 * that order.
 */
package com.cyrerix.SugarDrone.Service;

import android.app.IntentService;
import android.content.Intent;

import com.cyrerix.SugarDrone.Loaders.SearchCriteriaLoader;

public class JobCategoryService extends IntentService {

	public JobCategoryService() {
		super("JobCategoryService");
	}
	

	@Override
	public void onHandleIntent(Intent intent) {
		SearchCriteriaLoader.deleteJobCategories(this);
		SearchCriteriaLoader.loadJobCategoriesFromServiceToDatabase(this);
    }
}
