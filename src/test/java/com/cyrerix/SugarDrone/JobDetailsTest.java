package com.cyrerix.SugarDrone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.ApiServer;

import com.cyrerix.SugarDrone.Activities.JobDetails;
import com.cyrerix.SugarDrone.Activities.JobResults;
import com.cyrerix.SugarDrone.Models.SearchCriteriaModel;
import com.cyrerix.SugarDrone.Utils.AppPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class JobDetailsTest extends JobTestBase {

    /** Results for the keyword, as the search dialog hands them on, with the first-run dialogs accepted. */
    private static JobResults results(String keyword) {
        android.content.Context c = RuntimeEnvironment.getApplication();
        AppPreferences.setUserAcceptedPrivacyPolicy(c, true);
        AppPreferences.setDidShowWhatsNewDialog(c, true);
        AppPreferences.setAskedUserToOptInToPushNotifcations(c, true);
        SearchCriteriaModel criteria = new SearchCriteriaModel();
        criteria.setKeyword(keyword);
        criteria.setCountry("US");
        JobResults activity = start(JobResults.class, new Intent(c, JobResults.class).putExtra("searchCriteria", criteria));
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return activity;
    }

    /** Taps the job row of the result at the position and starts the details screen it asks for. */
    private static JobDetails openResult(JobResults activity, int position) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(R.id.jl_row_job).performClick();
        Intent intent = nextStartedActivity();
        assertEquals(JobDetails.class.getName(), intent.getComponent().getClassName());
        JobDetails details = start(JobDetails.class, intent);
        waitFor(() -> details.findViewById(R.id.jd_loading) != null && details.findViewById(R.id.jd_loading).getVisibility() == View.GONE);
        return details;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tappedResultShowsServerJob() {
        JobDetails d = openResult(results("Forklift"), 0);
        assertEquals("Forklift Operator", text(d, R.id.jd_title));
        assertEquals("Acme Logistics", text(d, R.id.jd_company_name));
        System.out.println("loc=" + text(d, R.id.jd_location) + " pay=" + text(d, R.id.jd_pay) + " cat=" + text(d, R.id.jd_categories)
                + " exp=" + text(d, R.id.jd_experience_required) + " contact=" + text(d, R.id.jd_contact) + " desc=" + text(d, R.id.jd_description));
    }
}
