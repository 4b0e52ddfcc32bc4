/*
 * Runs the launcher activity under Robolectric through JobTestBase helpers and checks three
 * things. First, the first screen shows the drawer rows and the privacy dialog. Second, a location
 * listener is registered while the launcher runs and removed once it is torn down. Third, a stored
 * sign-in is read back into SocratesApp.USER.
 */
package com.cyrerix.SugarDrone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrerix.SugarDrone.Activities.JobResults;
import com.cyrerix.SugarDrone.Models.UserModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends JobTestBase {

    @Test
    public void launcherShowsDrawerAndPrivacyDialog() {
        JobResults activity = start(JobResults.class, new Intent(Intent.ACTION_MAIN));
        ListView drawer = (ListView) activity.findViewById(R.id.listview_drawer);
        // The drawer must hold exactly eight rows, and the first row must contain the sign-in
        // text.
        assertEquals(8, drawer.getAdapter().getCount());
        View first = drawer.getAdapter().getView(0, null, drawer);
        assertNotNull(findText(first, activity.getString(R.string.sign_in)));
        // getLatestDialog gives the most recently shown dialog, and the cast assumes the
        // launcher's privacy prompt is an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.privacy_dialog_title), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void firstStartLocationRequestEndsWithTheLauncher() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // setup() takes the activity through create, start and resume, so any location request
        // made in those steps is already registered when the next line checks.
        ActivityController<JobResults> launcher = Robolectric.buildActivity(JobResults.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // The launcher is taken down in lifecycle order, and afterwards no location listener may
        // remain registered.
        launcher.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void signedInUserReadsBack() {
        UserModel stored = signIn("ada@example.com", "Secret123");
        // USER is cleared so the following asserts pass only if checkAndLoadUser sets it again
        // from what signIn stored.
        SocratesApp.USER = null;
        assertTrue(SocratesApp.checkAndLoadUser(SocratesApp.getContext()));
        assertEquals("ada@example.com", SocratesApp.USER.getEmail());
        assertEquals(stored.getExternalId(), SocratesApp.USER.getExternalId());
    }
}
