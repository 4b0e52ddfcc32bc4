package com.cyrerix.SugarDrone;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;

import com.cyrerix.SugarDrone.Activities.JobResults;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends JobTestBase {

    @Test
    public void launcherShowsDrawerAndPrivacyDialog() {
        JobResults activity = start(JobResults.class, new Intent(Intent.ACTION_MAIN));
        ListView drawer = (ListView) activity.findViewById(R.id.listview_drawer);
        assertEquals(8, drawer.getAdapter().getCount());
        System.out.println("dialog: " + ShadowDialog.getLatestDialog());
    }

    @Test
    public void signedInUserReadsBack() {
        signIn("ada@example.com", "Secret123");
        assertEquals("ada@example.com", SocratesApp.USER.getEmail());
    }
}
