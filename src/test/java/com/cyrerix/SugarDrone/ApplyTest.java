package com.cyrerix.SugarDrone;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import apiserver.ApiServer;

import com.cyrerix.SugarDrone.Activities.JobDetails;
import com.cyrerix.SugarDrone.Activities.RegisteredApplyActivity;
import com.cyrerix.SugarDrone.Loaders.ListedJobLoader;
import com.cyrerix.SugarDrone.Loaders.ListedResumeLoader;
import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ApplyTest extends JobTestBase {

    /** Opens a job's details as the results list hands it on, taps Apply and returns the started intent. */
    private Intent applyFromDetails(String did) {
        ListedJobModel job = ListedJobLoader.load(List.of(did)).getJobResults().get(0);
        JobDetails details = start(JobDetails.class, new Intent().putExtra("listedJobModel", job));
        View apply = details.findViewById(R.id.jd_button_apply);
        waitFor(() -> details.findViewById(R.id.jd_buttons).getVisibility() == View.VISIBLE);
        while (nextStartedActivity() != null) { }
        apply.performClick();
        waitFor(() -> true);
        return nextStartedActivity();
    }

    private static void dump(View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + " " + (v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText() : "") + (v.getVisibility() != View.VISIBLE ? " [hidden]" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    @Test
    public void registeredApply() {
        String user = signIn("ada@example.com", "Secret123").getExternalId();
        synchronized (ApiServer.class) {
            ApiServer.Resume r = new ApiServer.Resume();
            r.id = "XR1"; r.user = user; r.title = "My CV"; r.text = "Ten years of loading trucks"; r.visibility = "Public";
            ApiServer.RESUMES.put(r.id, r);
            ApiServer.CoverLetter c = new ApiServer.CoverLetter();
            c.id = "CL1"; c.user = user; c.name = "Short letter"; c.text = "Dear hiring manager";
            ApiServer.COVER_LETTERS.add(c);
        }
        Utility.syncAll(RuntimeEnvironment.getApplication());
        waitFor(() -> ListedResumeLoader.select(RuntimeEnvironment.getApplication()).size() == 1);
        Intent intent = applyFromDetails("J3G7AB61XS0011");
        System.out.println("intent " + intent + " " + intent.getExtras());
        RegisteredApplyActivity form = start(RegisteredApplyActivity.class, intent);
        waitFor(() -> form.findViewById(R.id.application_container).getVisibility() == View.VISIBLE);
        dump(form.findViewById(R.id.application_container), "");
    }
}
