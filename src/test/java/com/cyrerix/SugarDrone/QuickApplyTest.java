package com.cyrerix.SugarDrone;

import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import apiserver.ApiServer;

import com.cyrerix.SugarDrone.Activities.QuickApplyActivity;
import com.cyrerix.SugarDrone.Loaders.SavedJobLoader;
import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.Models.UserModel;
import com.cyrerix.SugarDrone.Service.ResumeSyncAdapterService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class QuickApplyTest extends JobTestBase {

    static final Uri QUEUE = Uri.parse("content://com.cyrerix.SugarDrone.ApplyingJob/applyingJob/");

    /** A signed-in user with one resume on the server, synced to the device as sign-in leaves it. */
    static String userWithResume() {
        UserModel user = signIn("ada@example.com", "Secret123");
        String id;
        synchronized (ApiServer.class) {
            ApiServer.Resume r = new ApiServer.Resume();
            r.id = id = "RES1";
            r.user = user.getExternalId();
            r.title = "Warehouse CV";
            r.text = "Forklift certified";
            ApiServer.RESUMES.put(r.id, r);
        }
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), ResumeSyncAdapterService.class));
        waitFor(() -> true);
        return id;
    }

    /** The intent the registered apply hands on while recommendations are still loading. */
    static Intent afterApply(String did, String title, String resumeDid) {
        ListedJobModel job = new ListedJobModel();
        job.setDid(did);
        job.setTitle(title);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuickApplyActivity.class);
        intent.putExtra("previousJob", job);
        intent.putExtra("resumeDid", resumeDid);
        return intent;
    }

    static int queued() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(QUEUE, null, null, null, null)) {
            return c.getCount();
        }
    }

    static View row(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (findText(list.getChildAt(i), title) != null) return list.getChildAt(i);
        return null;
    }

    @Test
    public void quickApplyQueuesSavesAndSendsOnLeaving() {
        String resume = userWithResume();
        ActivityController<QuickApplyActivity> c = Robolectric.buildActivity(QuickApplyActivity.class,
                afterApply("J3G7AB61XS0001", "Warehouse Associate", resume)).setup();
        ListView list = (ListView) c.get().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        list.measure(0, 0); list.layout(0, 0, 480, 4000);
        View joliet = row(list, "Warehouse Associate");
        assertNotNull(joliet);
        joliet.findViewById(R.id.jfl_button_apply).performClick();
        View forklift = row(list, "Forklift Operator");
        forklift.findViewById(R.id.jfl_button_save).performClick();
        assertEquals(1, queued());
        assertTrue(SavedJobLoader.getAppliedJobsHash(c.get()).size() >= 1);
        synchronized (ApiServer.class) { assertEquals(0, ApiServer.APPLICATIONS.size()); }

        c.pause().stop();
        waitFor(() -> queued() == 0);
        synchronized (ApiServer.class) {
            assertEquals(1, ApiServer.APPLICATIONS.size());
            assertEquals("ANRBA", ApiServer.APPLICATIONS.get(0).ipath);
            assertEquals(resume, ApiServer.APPLICATIONS.get(0).resume);
        }
    }
}
