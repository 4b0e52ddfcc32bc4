/*
 * Robolectric tests of saving jobs. They cover the Save button on the job details screen, the
 * Saved Jobs list, emailing saved jobs, syncing with the account list held by the local ApiServer,
 * moving a saved job to applied, and the update rules of the saved-job content provider. savedRow
 * seeds local rows through SavedJobLoader, and serverSaved reads the server's per-user map.
 * openDetails and openSavedJobs reach each screen the way a user does, through an intent or the
 * home screen's drawer. Menu taps are replayed on a new MenuBuilder by calling the create, prepare
 * and select callbacks in that order.
 */
package com.cyrerix.SugarDrone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.ApiServer;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.app.SherlockListFragment;
import com.cyrerix.SugarDrone.Activities.JobDetails;
import com.cyrerix.SugarDrone.Activities.JobResults;
import com.cyrerix.SugarDrone.Activities.SavedJobs;
import com.cyrerix.SugarDrone.Loaders.SavedJobLoader;
import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.Models.ListedSavedJobModel;
import com.cyrerix.SugarDrone.Utils.AppPreferences;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SavedJobsTest extends JobTestBase {

    /**
     * Job DIDs used as keys both in local saved rows and in the server's per-user saved map.
     */
    static final String JAVA = "J3G7AB61XS0008", NURSE = "J3G7AB61XS0006", CASHIER = "J3G7AB61XS0014", ANDROID = "J3G7AB61XS0009";
    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000), used to space the created dates of seeded
     * rows.
     */
    static final long DAY = 86400000L;

    /** A fresh install: no applied-job cache or sync state left by an earlier test. */


    static Map<String, Date> serverSaved(String userId) {
        // Copies the user's map under the ApiServer class lock, the same lock the tests hold to
        // keep the server from answering, so assertions work on a snapshot. A user with nothing
        // saved yields an empty map.
        synchronized (ApiServer.class) {
            return new LinkedHashMap<>(ApiServer.SAVED.getOrDefault(userId, Map.of()));
        }
    }

    /** A row as an earlier Save on this device left it. */
    static ListedSavedJobModel savedRow(String did, String title, long created, boolean local, boolean deleted) {
        // The applied date is set to the epoch. The local and deleted flags are the ones the sync
        // and list tests vary: the listing test expects a row with deleted set to be left out of
        // the list.
        ListedSavedJobModel m = new ListedSavedJobModel();
        m.setDid(did);
        m.setTitle(title);
        m.setCreated(new Date(created));
        m.setApplied(new Date(0));
        m.setIsLocal(local);
        m.setIsDelete(deleted);
        // Writes the row straight into the local store, so no Save click or server call takes
        // place. The model is returned for tests that change it further.
        SavedJobLoader.insertUpdateLocal(app(), m);
        return m;
    }

    static JobDetails openDetails(String did, String title) {
        ListedJobModel job = new ListedJobModel();
        job.setDid(did);
        job.setTitle(title);
        // The job reaches the screen as the listedJobModel extra. The wait ends only once the save
        // button exists and is visible, so callers can click it at once.
        JobDetails a = start(JobDetails.class, new Intent(app(), JobDetails.class).putExtra("listedJobModel", job));
        waitFor(() -> a.findViewById(R.id.jd_button_save) != null && a.findViewById(R.id.jd_button_save).getVisibility() == View.VISIBLE);
        return a;
    }

    /** Saved Jobs as the drawer of the launcher opens it. */
    static SavedJobs openSavedJobs() {
        // First-run dialogs are answered and the last sync time is set to now, both before
        // JobResults starts.
        firstRunDialogsAnswered();
        AppPreferences.setLastSyncDateMillis(app(), System.currentTimeMillis());
        JobResults home = start(JobResults.class, new Intent(Intent.ACTION_MAIN));
        ListView drawer = (ListView) home.findViewById(R.id.listview_drawer);
        // Clicks the drawer entry at position 3, passing a row view built by the drawer's own
        // adapter, as a real tap would.
        drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, 3);
        Intent intent = nextStartedActivity();
        while (intent != null && !SavedJobs.class.getName().equals(intent.getComponent().getClassName())) intent = nextStartedActivity();
        assertNotNull(intent);
        // Starts the screen from the very intent the drawer produced, so any extras it carries
        // reach SavedJobs.
        return start(SavedJobs.class, intent);
    }

    static ListView list(SavedJobs a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    static String rowTitle(ListView l, int i) {
        // Builds a fresh row view from the adapter and reads its title, so it checks what the
        // adapter binds for that position.
        return ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.jl_row_title)).getText().toString();
    }

    /** The fragment's email action, tapped as the action bar hands it on; returns the dialog's address field. */
    static EditText tapEmail(SavedJobs a) {
        // The fragment's own menu callbacks are called on a new MenuBuilder: create first so the
        // email item exists, then select it.
        SherlockListFragment f = (SherlockListFragment) a.getSupportFragmentManager().findFragmentById(R.id.left_pane_fragment_container);
        MenuBuilder menu = new MenuBuilder(a);
        f.onCreateOptionsMenu(menu, a.getSupportMenuInflater());
        f.onOptionsItemSelected(menu.findItem(R.id.sj_button_email));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom view is the address field itself; its text is the prefilled address.
        return (EditText) shadowOf(d).getView();
    }

    /**
     * Presses the positive button of whichever dialog was shown last.
     */
    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The action bar's sync item, tapped as ActionBarSherlock hands it to the activity. */
    static void tapSync(SavedJobs a) {
        MenuBuilder menu = new MenuBuilder(a);
        // Create, then prepare, as the action bar does. The sync item must be visible after
        // prepare or the test fails before tapping it.
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_button_sync).isVisible());
        a.onOptionsItemSelected(menu.findItem(R.id.menu_button_sync));
    }

    @Test
    public void saveAndUnsaveFromDetails() {
        // Signed in, so the save also goes to the account; user keeps the external ID that the
        // server's saved map is keyed by.
        String user = signIn("ada@example.com", "Secret123").getExternalId();
        JobDetails a = openDetails(JAVA, "Java Developer");
        Button save = (Button) a.findViewById(R.id.jd_button_save);
        assertEquals("Save", save.getText().toString());

        save.performClick();
        assertEquals("Unsave", save.getText().toString());
        assertEquals("Job saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(JAVA, SavedJobLoader.selectSaved(a).get(0).getDid());
        // The server write finishes after the click returns, so the test waits for it instead of
        // asserting at once.
        waitFor(() -> serverSaved(user).containsKey(JAVA));

        save.performClick();
        assertEquals("Save", save.getText().toString());
        assertEquals("Job removed from saved jobs.", ShadowToast.getTextOfLatestToast());
        assertTrue(SavedJobLoader.selectSaved(a).isEmpty());
        // After unsave the local saved list is empty, while the server map is still expected to
        // hold the job.
        assertTrue(serverSaved(user).containsKey(JAVA));
    }

    @Test
    public void listShowsSavedJobsNewestFirstAndOpensDetails() {
        // Created dates: Java now, Nurse three days back, Cashier one day back but deleted. So the
        // list should hold two rows, newest first: Java, then Nurse.
        long now = System.currentTimeMillis();
        savedRow(NURSE, "Registered Nurse", now - 3 * DAY, true, false);
        savedRow(JAVA, "Java Developer", now, true, false);
        savedRow(CASHIER, "Cashier", now - DAY, true, true);
        SavedJobs a = openSavedJobs();
        ListView l = list(a);
        assertEquals(View.VISIBLE, l.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.sv_none).getVisibility());
        assertEquals(2, l.getAdapter().getCount());
        assertEquals("Java Developer", rowTitle(l, 0));
        assertEquals("Registered Nurse", rowTitle(l, 1));
        // The expected subtitle formats the Java row's created time with the device's short date
        // format.
        String date = android.text.format.DateFormat.getDateFormat(a).format(new Date(now));
        assertEquals("Saved on " + date, ((TextView) l.getAdapter().getView(0, null, l).findViewById(R.id.jl_row_sub)).getText().toString());

        // Clicking position 1 starts JobDetails with the Nurse row passed on as a
        // ListedSavedJobModel extra.
        l.performItemClick(l.getAdapter().getView(1, null, l), 1, 1);
        Intent details = nextStartedActivity();
        assertEquals(JobDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(NURSE, ((ListedSavedJobModel) details.getParcelableExtra("listedJobModel")).getDid());
    }

    @Test
    public void emailSavedJobsSendsThemAndToasts() {
        signIn("ada@example.com", "Secret123");
        savedRow(JAVA, "Java Developer", System.currentTimeMillis(), true, false);
        SavedJobs a = openSavedJobs();
        EditText address = tapEmail(a);
        // The address field is prefilled with the signed-in user's email.
        assertEquals("ada@example.com", address.getText().toString());
        ok();
        waitFor(() -> "Saved jobs sent.".equals(ShadowToast.getTextOfLatestToast()));
        // The mail the server recorded for that address is expected to contain the saved job's
        // title.
        assertTrue(ApiServer.lastMail("ada@example.com").contains("Java Developer"));
    }

    @Test
    public void emailWithoutAddressFails() {
        savedRow(JAVA, "Java Developer", System.currentTimeMillis(), true, false);
        SavedJobs a = openSavedJobs();
        assertEquals("", tapEmail(a).getText().toString());
        ok();
        waitFor(() -> "Saved jobs could not be sent.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void syncSendsSavesAndDeletesAndMergesTheAccountList() {
        String user = signIn("ada@example.com", "Secret123").getExternalId();
        synchronized (ApiServer.class) {
            // Worked case: the server starts with Nurse and Cashier, and the device has Java as a
            // new local save and Cashier marked deleted. After sync the server should hold Java
            // and Nurse but not Cashier, and the list shows Java then Nurse, newest first.
            Map<String, Date> s = ApiServer.SAVED.computeIfAbsent(user, k -> new LinkedHashMap<>());
            s.put(NURSE, new Date(System.currentTimeMillis() - 2 * DAY));
            s.put(CASHIER, new Date(System.currentTimeMillis() - DAY));
        }
        long now = System.currentTimeMillis();
        savedRow(JAVA, "Java Developer", now, true, false);
        savedRow(CASHIER, "Cashier", now - DAY, true, true);
        SavedJobs a = openSavedJobs();
        // Clears earlier toasts so that showedToast below sees only toasts from the sync.
        ShadowToast.reset();

        tapSync(a);
        waitFor(() -> list(a).getAdapter().getCount() == 2);
        assertTrue(ShadowToast.showedToast("Syncing saved jobs…"));
        assertEquals(List.of(JAVA, NURSE), List.of(rowDid(a, 0), rowDid(a, 1)));
        assertEquals(new HashSet<>(List.of(NURSE, JAVA)), serverSaved(user).keySet());
        // No row left after the sync may still be marked local; the DID serves as the failure
        // message.
        for (ListedSavedJobModel m : SavedJobLoader.select(a)) assertFalse(m.getDid(), m.getIsLocal());
    }

    @Test
    public void externalApplyOnASavedJobMovesItToApplied() {
        JobDetails a = openDetails(ANDROID, "Android Developer");
        // No user is signed in here; the save becomes the only saved row.
        a.findViewById(R.id.jd_button_save).performClick();
        assertEquals(ANDROID, SavedJobLoader.selectSaved(a).get(0).getDid());
        View apply = a.findViewById(R.id.jd_button_apply);
        // The apply button gets its listener some time after the screen shows, so the click waits
        // for it.
        waitFor(apply::hasOnClickListeners);
        apply.performClick();
        // Confirms the dialog the apply button shows. The job then leaves the saved list for the
        // applied list, and a VIEW intent is started.
        ok();
        waitFor(() -> !SavedJobLoader.selectApplied(a).isEmpty());
        assertEquals(Intent.ACTION_VIEW, nextStartedActivity().getAction());
        assertTrue(SavedJobLoader.selectSaved(a).isEmpty());
        assertEquals(ANDROID, SavedJobLoader.selectApplied(a).get(0).getDid());
    }

    @Test
    public void syncKeepsLocalDetailsOfAnAppliedJobTheAccountAlsoHolds() {
        String user = signIn("ada@example.com", "Secret123").getExternalId();
        synchronized (ApiServer.class) {
            // The account already holds Java, while the device also has it locally as applied with
            // a resume title.
            ApiServer.SAVED.computeIfAbsent(user, k -> new LinkedHashMap<>()).put(JAVA, new Date());
        }
        ListedSavedJobModel m = savedRow(JAVA, "Java Developer", System.currentTimeMillis(), true, false);
        m.setResumeTitle("My CV");
        // Records the local row as applied, carrying the resume title set on the model just
        // before.
        SavedJobLoader.recordAppliedJob(app(), m);
        tapSync(openSavedJobs());
        // Waits until the sync toast has been shown and SocratesApp.SyncState is empty, which this
        // test treats as the sync being done.
        waitFor(() -> ShadowToast.showedToast("Syncing saved jobs…") && SocratesApp.SyncState.isEmpty());
        ListedSavedJobModel row = SavedJobLoader.select(app(), JAVA);
        // The sync is expected to keep the local applied row with its local flag and resume title.
        assertTrue(row.getIsApplied());
        assertTrue(row.getIsLocal());
        assertEquals("My CV", row.getResumeTitle());
    }

    @Test
    public void providerInsertsWithoutAppliedDateAndUpdatesOnlyTheAddressedRows() {
        ContentResolver cr = app().getContentResolver();
        ContentValues v = new ContentValues();
        v.put("did", NURSE);
        v.put("title", "Registered Nurse");
        // Inserts through the provider with only DID and title, so no applied date; the row is
        // still expected to list as saved.
        Uri nurse = cr.insert(Uri.parse("content://com.cyrerix.SugarDrone.SavedJob/savedJob/"), v);
        assertEquals(NURSE, SavedJobLoader.selectSaved(app()).get(0).getDid());
        savedRow(CASHIER, "Cashier", System.currentTimeMillis(), true, false);
        ListedJobModel java = new ListedJobModel();
        java.setDid(JAVA);
        java.setTitle("Java Developer");
        // Java is recorded as applied, not saved.
        SavedJobLoader.recordAppliedJob(app(), java);

        ContentValues title = new ContentValues();
        title.put("title", "Changed");
        // The row URI addresses only Nurse, so although the selection also matches Cashier, the
        // count is 1.
        assertEquals(1, cr.update(nurse, title, "did = ? OR did = ?", new String[] { NURSE, CASHIER }));
        Uri saved = Uri.parse("content://com.cyrerix.SugarDrone.SavedJob/savedJob/SAVED/");
        // On the SAVED URI the selection matches Cashier and Java, but Java is applied. So only
        // Cashier counts, and Java keeps its title.
        assertEquals(1, cr.update(saved, title, "did = ? OR did = ?", new String[] { CASHIER, JAVA }));
        assertEquals("Java Developer", SavedJobLoader.select(app(), JAVA).getTitle());
    }

    static String rowDid(SavedJobs a, int i) {
        // Reads the adapter's model rather than a view, so rows are compared by DID.
        return ((ListedSavedJobModel) list(a).getAdapter().getItem(i)).getDid();
    }
}
