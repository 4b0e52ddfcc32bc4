package com.cyrerix.SugarDrone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import apiserver.ApiServer;

import com.cyrerix.SugarDrone.Activities.JobDetails;
import com.cyrerix.SugarDrone.Activities.JobResults;
import com.cyrerix.SugarDrone.Activities.SavedJobs;
import com.cyrerix.SugarDrone.Loaders.SavedJobLoader;
import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.Models.ListedSavedJobModel;
import com.cyrerix.SugarDrone.Utils.AppPreferences;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SavedJobsTest extends JobTestBase {

    static final String JAVA = "J3G7AB61XS0008", NURSE = "J3G7AB61XS0006";

    private static boolean serverHas(String userId, String did) {
        synchronized (ApiServer.class) {
            return ApiServer.SAVED.getOrDefault(userId, java.util.Map.of()).containsKey(did);
        }
    }

    private static JobDetails openDetails(String did, String title) {
        ListedJobModel job = new ListedJobModel();
        job.setDid(did);
        job.setTitle(title);
        JobDetails a = start(JobDetails.class, new Intent(RuntimeEnvironment.getApplication(), JobDetails.class).putExtra("listedJobModel", job));
        waitFor(() -> a.findViewById(R.id.jd_button_save) != null && a.findViewById(R.id.jd_button_save).getVisibility() == View.VISIBLE);
        return a;
    }

    @Test
    public void saveAndUnsaveFromDetails() {
        String user = signIn("ada@example.com", "Secret123").getExternalId();
        JobDetails a = openDetails(JAVA, "Java Developer");
        Button save = (Button) a.findViewById(R.id.jd_button_save);
        assertEquals("Save", save.getText().toString());

        save.performClick();
        assertEquals("Unsave", save.getText().toString());
        assertEquals("Job saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(JAVA, SavedJobLoader.selectSaved(a).get(0).getDid());
        waitFor(() -> serverHas(user, JAVA));

        save.performClick();
        assertEquals("Save", save.getText().toString());
        assertEquals("Job removed from saved jobs.", ShadowToast.getTextOfLatestToast());
        assertTrue(SavedJobLoader.selectSaved(a).isEmpty());
        assertTrue(serverHas(user, JAVA));
    }
}
