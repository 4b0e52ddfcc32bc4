/*
 * Tests for the recommended-jobs screen and the sync services it starts. Signed in,
 * recommendations come from the account; signed out, they come from the newest saved job that
 * qualifies, or a sign-in message appears when there is none. The tests cover reloading on return,
 * the sync menu item with its toasts and animation, the start-up sync interval, and saved jobs
 * synced at sign-in. Started services are read from Robolectric's shadow application.
 */
package com.cyrerix.SugarDrone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.ApiServer;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.cyrerix.SugarDrone.Activities.JobDetails;
import com.cyrerix.SugarDrone.Activities.RecommendedJobs;
import com.cyrerix.SugarDrone.Activities.SignIn;
import com.cyrerix.SugarDrone.Loaders.SavedJobLoader;
import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.Utils.AppPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class RecommendedSyncTest extends JobTestBase {

    /** A fresh install: no applied-job cache or sync state left by an earlier test. */
    @Before
    public void freshInstall() throws Exception {
        // Stamping the last sync as now keeps the start-up sync from starting services.
        // startUpSync depends on this to move the time back itself.
        AppPreferences.setLastSyncDateMillis(app(), System.currentTimeMillis());
    }


    /** Recommended as the drawer starts it (no extras), once loading has ended. */
    static RecommendedJobs openRecommended() {
        // Waiting for rj_loading to become GONE means the list or the empty message is final when
        // the test reads it.
        RecommendedJobs a = start(RecommendedJobs.class, new Intent(app(), RecommendedJobs.class));
        waitFor(() -> a.findViewById(R.id.rj_loading).getVisibility() == View.GONE);
        return a;
    }

    static ListView list(RecommendedJobs a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    static String title(ListView l, int i) {
        // Reads the title from the adapter's item rather than from row views, so no layout is
        // needed.
        return ((ListedJobModel) l.getAdapter().getItem(i)).getTitle();
    }

    /** The class names of the sync services started so far, without taking them off the queue. */
    static List<String> startedSyncs() {
        // Each started sync service must carry no extras; the assertion message is the class name.
        // ApplyingJob syncs are left out. Names are cut to the simple class name, so
        // "...Service.ResumeSyncAdapterService" gives "ResumeSyncAdapterService".
        List<String> names = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            String c = i.getComponent().getClassName();
            if (c.endsWith("SyncAdapterService") && !c.contains("ApplyingJob")) {
                assertNull(c, i.getExtras());
                names.add(c.substring(c.lastIndexOf('.') + 1));
            }
        }
        return names;
    }

    /**
     * Compared with assertEquals on lists, so the services must start in exactly this order.
     */
    static final List<String> ALL = List.of("ResumeSyncAdapterService", "CoverLetterSyncAdapterService", "SavedJobSyncAdapterService");

    /**
     * The click goes through performItemClick with a freshly built row view. The started
     * JobDetails intent must carry the tapped job as the "listedJobModel" parcelable.
     */
    @Test
    public void recommendedForSignedInUserOpensJob() {
        signIn("ada@example.com", "Secret123");
        RecommendedJobs a = openRecommended();
        ListView l = list(a);
        assertEquals(View.VISIBLE, l.getVisibility());
        assertEquals(10, l.getAdapter().getCount());
        assertEquals("Cashier", title(l, 0));
        l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
        Intent details = nextStartedActivity();
        assertEquals(JobDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("J3G7AB61XS0014", ((ListedJobModel) details.getParcelableExtra("listedJobModel")).getDid());
    }

    /**
     * Holding ApiServer.class across setup, pause and resume keeps the server from answering until
     * the screen has been left and resumed. The ten recommendations must then come from the load
     * made on resume.
     */
    @Test
    public void recommendationsLoadAgainWhenTheUserComesBack() {
        signIn("ada@example.com", "Secret123");
        ActivityController<RecommendedJobs> c = Robolectric.buildActivity(RecommendedJobs.class, new Intent(app(), RecommendedJobs.class));
        // The server answers only once the user has left briefly and come back.
        synchronized (ApiServer.class) {
            c.setup();
            c.pause().resume();
        }
        waitFor(() -> c.get().findViewById(R.id.rj_loading).getVisibility() == View.GONE);
        assertEquals(10, list(c.get()).getAdapter().getCount());
    }

    /**
     * Two qualifying saved rows, one a day old and one from now. Recommendations follow the newer
     * row, Registered Nurse, which yields the single Medical Receptionist row.
     */
    @Test
    public void recommendedForMostRecentSavedJobWhenSignedOut() {
        SavedJobsTest.savedRow("J3G7AB61XS0011", "Staff Accountant", System.currentTimeMillis() - 86400000L, true, false);
        SavedJobsTest.savedRow("J3G7AB61XS0006", "Registered Nurse", System.currentTimeMillis(), true, false);
        ListView l = list(openRecommended());
        assertEquals(1, l.getAdapter().getCount());
        assertEquals("Medical Receptionist", title(l, 0));
    }

    /**
     * The newest saved row, Staff Accountant, is passed true as its last flag and is skipped.
     * Registered Nurse, a day old, decides the result, and Medical Receptionist stays a separate
     * saved row.
     */
    @Test
    public void recommendedForNewestSavedJobNotDeletedKeepsOtherSavedJobs() {
        long now = System.currentTimeMillis();
        SavedJobsTest.savedRow("J3G7AB61XS0007", "Medical Receptionist", now - 2 * 86400000L, true, false);
        SavedJobsTest.savedRow("J3G7AB61XS0006", "Registered Nurse", now - 86400000L, true, false);
        SavedJobsTest.savedRow("J3G7AB61XS0011", "Staff Accountant", now, true, true);
        ListView l = list(openRecommended());
        assertEquals(1, l.getAdapter().getCount());
        assertEquals("Medical Receptionist", title(l, 0));
    }

    @Test
    public void signedOutWithoutSavedJobsShowsTheSignInMessage() {
        RecommendedJobs a = openRecommended();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rj_null).getVisibility());
        assertEquals("Sign in to get job recommendations.", ((TextView) a.findViewById(R.id.rj_null)).getText().toString());
    }

    /**
     * The menu is created and prepared as the action bar would do it before the item is selected.
     * After all three toasts have shown and SyncState is empty, preparing again must clear the
     * item's action view. The last sync date must also no longer read "Never".
     */
    @Test
    public void syncMenuItemStartsAllSyncsWithToastsThenStopsTheAnimation() {
        signIn("ada@example.com", "Secret123");
        RecommendedJobs a = openRecommended();
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        MenuItem sync = menu.findItem(R.id.menu_button_sync);
        assertTrue(sync.isVisible());
        a.onOptionsItemSelected(sync);
        assertEquals(ALL, startedSyncs());

        waitFor(() -> ShadowToast.showedToast("Syncing resumes…") && ShadowToast.showedToast("Syncing saved jobs…")
                && ShadowToast.showedToast("Syncing cover letters…") && SocratesApp.SyncState.isEmpty());
        a.onPrepareOptionsMenu(menu);
        assertNull(sync.getActionView());
        assertNotEquals("Never", AppPreferences.getLastSyncDate(a));
    }

    /**
     * startedSyncs never removes entries. The first empty check therefore proves that a sync a
     * minute old started nothing. After it is moved an hour back with a fresh start flagged, all
     * three services must start, so the interval lies between one minute and one hour.
     */
    @Test
    public void startUpSyncRunsOnlyWhenTheIntervalHasPassed() {
        signIn("ada@example.com", "Secret123");
        AppPreferences.setLastSyncDateMillis(app(), System.currentTimeMillis() - 60000);
        Robolectric.buildActivity(RecommendedJobs.class, new Intent(app(), RecommendedJobs.class)).setup();
        assertTrue(startedSyncs().isEmpty());

        AppPreferences.setLastSyncDateMillis(app(), System.currentTimeMillis() - 3600000);
        SocratesApp.setIsFreshStart(true);
        Robolectric.buildActivity(RecommendedJobs.class, new Intent(app(), RecommendedJobs.class)).setup();
        assertEquals(ALL, startedSyncs());
    }

    @Test
    public void signInSyncsTheAccountsSavedJobs() {
        // The server keeps saved jobs per user id, as a map from job id to date. After the form
        // sign-in, the synced row must carry its server title and not be marked local.
        String id = ApiServer.addUser("ada@example.com", "Secret123", "Ada", "Lovelace", "US");
        synchronized (ApiServer.class) {
            ApiServer.SAVED.computeIfAbsent(id, k -> new LinkedHashMap<>()).put("J3G7AB61XS0008", new Date());
        }
        SignIn s = start(SignIn.class, new Intent(app(), SignIn.class));
        ((EditText) s.findViewById(R.id.si_email)).setText("ada@example.com");
        ((EditText) s.findViewById(R.id.si_password)).setText("Secret123");
        s.findViewById(R.id.si_submit).performClick();
        waitFor(() -> SavedJobLoader.selectSaved(app()).size() == 1);
        assertEquals("Java Developer", SavedJobLoader.selectSaved(app()).get(0).getTitle());
        assertFalse(SavedJobLoader.selectSaved(app()).get(0).getIsLocal());
    }
}
