/*
 * Robolectric tests of job search driven through JobResults. They cover the search dialog and its
 * advanced filters, result paging, sorting, recent-search history, current location, ambiguous
 * locations, company groups, deep links, job categories, a database upgrade and the stats report.
 * launch keeps the ActivityController in the controller field, so later steps can deliver intents
 * to that same screen or pause, resume or recreate it. A search follows one path: type fills the
 * dialog fields, submit clicks search, handOn hands the JobResults intent this starts to the
 * running activity, and rows, dids and header read what the list then shows. Tests that hold the
 * ApiServer class lock keep the server from answering, to stage races. Tests that add server jobs
 * by reflection remove them in a finally block.
 */
package com.cyrerix.SugarDrone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import apiserver.ApiServer;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.cyrerix.SugarDrone.Activities.JobResults;
import com.cyrerix.SugarDrone.Components.MultiSelectSpinner;
import com.cyrerix.SugarDrone.Fragments.JobResultsFragment;
import com.cyrerix.SugarDrone.Loaders.SearchCriteriaLoader;
import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.Models.SearchCriteriaModel;
import com.cyrerix.SugarDrone.Service.JobCategoryService;
import com.cyrerix.SugarDrone.Utils.AppPreferences;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

public class SearchTest extends JobTestBase {

    /**
     * DIDs of the two jobs a Forklift search in Chicago, IL returns, in relevance order. The
     * Chicago warehouse job is also the template addPickerJobs copies.
     */
    private static final String FORKLIFT = "J3G7AB61XS0004", WAREHOUSE_CHICAGO = "J3G7AB61XS0001";
    /**
     * Controller of the activity most recently built by launch. handOn, recreate and pause or
     * resume all act on it, so in tests that launch several times it refers to the last one.
     */
    private ActivityController<JobResults> controller;

    /** Issue 4: a new user's first search from the launcher lists what the server's data holds, with the total. */
    @Test
    public void newUserSearchesFromLauncherAndSeesServerJobsWithTotal() {
        // Launched without ready(), so the first-run dialogs appear: privacy first, then the
        // what's-new dialog fragment once it has been added.
        JobResults a = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // privacy
        waitFor(() -> fragment(a, "whatsNewDialog") != null);
        ((AlertDialog) ((DialogFragment) fragment(a, "whatsNewDialog")).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(a.isDrawerOpen()); // a first start shows the drawer; the user closes it with the home button
        a.onOptionsItemSelected(new ActionMenuItem(a, 0, android.R.id.home, 0, 0, "home"));
        // settleDrawer runs the closing slide until isDrawerOpen turns false.
        settleDrawer(a);
        search(a, "Forklift", "Chicago, IL");
        assertEquals("2 jobs for Forklift in Chicago, IL", header(a));
        // Relevance order puts Forklift first; the sort test later expects Newest first to reverse
        // the pair.
        assertEquals(Arrays.asList(FORKLIFT, WAREHOUSE_CHICAGO), dids(a));
        assertEquals("Forklift Operator", rows(a).get(0).getTitle());
    }

    @Test
    public void searchDialogOpensFromActionBarAndDrawer() {
        JobResults a = launchReady();
        // A ready user gets the dialog without asking. cancel waits until the fragment is gone, so
        // the next searchDialog call waits for a newly opened one.
        cancel(a, searchDialog(a)); // opened by itself
        a.onOptionsItemSelected(new ActionMenuItem(a, 0, R.id.mn_button_search, 0, 0, "search"));
        cancel(a, searchDialog(a));
        ListView drawer = (ListView) a.findViewById(R.id.listview_drawer);
        // The drawer entry starts a JobResults intent, which handOn delivers to the running screen
        // so that it opens the dialog.
        drawer.performItemClick(null, 1, 1); // "Job Search"
        handOn();
        assertNotNull(searchDialog(a));
    }

    @Test
    public void advancedFiltersNarrowResults() {
        JobResults a = launchReady();
        Dialog d = searchDialog(a);
        // Blank keywords, so only location, company, radius, age, employment type and category
        // decide which jobs match.
        type(d, R.id.sr_keywords, "");
        type(d, R.id.sr_location, "Chicago, IL");
        d.findViewById(R.id.sr_toggle_more_options).performClick();
        type(d, R.id.sr_company, "Acme");
        ((Spinner) d.findViewById(R.id.sr_location_radius)).setSelection(4); // 50 miles
        ((Spinner) d.findViewById(R.id.sr_within_time)).setSelection(3); // 14 days
        choose(d, R.id.sr_employment_type, "Full time", "Contractor", "Contract to hire", "Intern", "Seasonal"); // leaves Part time
        choose(d, R.id.sr_job_category, "Warehouse");
        submit(a, d);
        // Acme's part-time warehouse job in Aurora (~37 miles, 9 days old); all others fail a filter
        assertEquals(Arrays.asList("J3G7AB61XS0003"), dids(a));
    }

    @Test
    public void employmentTypesClearedByTheUserStayClearedAfterRotation() {
        JobResults a = launchReady();
        choose(searchDialog(a), R.id.sr_employment_type, "Full time", "Part time", "Contractor", "Contract to hire", "Intern", "Seasonal");
        // The selection is made with every employment type cleared and no submit; recreate stands
        // for a rotation.
        controller.recreate();
        waitFor(() -> true);
        Dialog d = searchDialog(controller.get());
        MultiSelectSpinner types = (MultiSelectSpinner) d.findViewById(R.id.sr_employment_type);
        // An empty list means the cleared state survived and was not replaced by the default
        // selection.
        assertEquals(Arrays.asList(), types.getSelections());
        types.performClick();
        frames();
        // The pick list of the reopened spinner must also show no check marks.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(0, list.getCheckedItemCount());
    }

    @Test
    public void sortFromResultsMenuReordersResults() {
        JobResults a = launchReady();
        search(a, "Forklift", "Chicago, IL");
        assertEquals(Arrays.asList(FORKLIFT, WAREHOUSE_CHICAGO), dids(a)); // relevance
        // Sort is an item of the results fragment's menu, so it is selected on the fragment and
        // not on the activity.
        results(a).onOptionsItemSelected(new ActionMenuItem(a, 0, R.id.jr_button_sort, 0, 0, "sort"));
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        sort.getListView().performItemClick(null, 1, 1); // Newest first
        waitFor(() -> dids(a).equals(Arrays.asList(WAREHOUSE_CHICAGO, FORKLIFT)));
    }

    @Test
    public void scrollingToEndLoadsNextPageUntilTotal() throws Exception {
        // Thirty extra jobs titled Picker 1 to Picker 30, so a Picker search has more results than
        // one page.
        List<String> added = addPickerJobs(30);
        try {
            JobResults a = launchReady();
            search(a, "Picker", "Chicago, IL");
            assertEquals("30 jobs for Picker in Chicago, IL", header(a));
            // The first page holds 25 rows, so 5 remain for the second page.
            assertEquals(25, rows(a).size());
            ListView list = (ListView) a.findViewById(android.R.id.list);
            // Selecting the last row counts as scrolling to the end; frames lets the scroll
            // callback run and request the next page.
            list.setSelection(list.getCount() - 1);
            frames();
            waitFor(() -> rows(a).size() == 30 && a.findViewById(R.id.jr_footer_end_of_results).isShown());
            // A second scroll at 30 of 30 must not load anything: the set size below would drop
            // below 30 if a page were added twice.
            list.setSelection(list.getCount() - 1); // at the total no further page is asked for
            frames();
            waitFor(() -> true);
            assertEquals(30, new java.util.HashSet<>(dids(a)).size());
            assertEquals(30, rows(a).size());
        } finally {
            // Removes the added jobs from the server's data under its lock, so later tests see the
            // original job set.
            synchronized (ApiServer.class) { for (String did : added) jobs().remove(did); }
        }
    }

    @Test
    public void resultsStillLoadingWhenUserLeavesAreLoadedOnReturn() {
        JobResults a = launchReady();
        Dialog d = searchDialog(a);
        type(d, R.id.sr_keywords, "Forklift");
        type(d, R.id.sr_location, "Chicago, IL");
        // Holding the lock delays the server's answer until the click, the handed-on intent and
        // the pause and resume have all happened. The results that arrive after are still expected
        // to be shown.
        synchronized (ApiServer.class) { // the server has not answered yet while the user leaves and returns
            d.findViewById(R.id.search_button_search).performClick();
            controller.newIntent(nextStartedActivity());
            controller.pause().resume();
        }
        waitFor(() -> !rows(a).isEmpty());
        assertEquals(Arrays.asList(FORKLIFT, WAREHOUSE_CHICAGO), dids(a));
    }

    @Test
    public void sortPickedWhileNextPageLoadsStartsOverAndPagesToTotal() throws Exception {
        // Thirty Picker jobs again, so there is a second page to be in flight when the sort is
        // picked.
        List<String> added = addPickerJobs(30);
        try {
            JobResults a = launchReady();
            search(a, "Picker", "Chicago, IL");
            // Page 2 is requested and Newest first picked while the server is held, so the sort
            // begins while that page is still pending.
            synchronized (ApiServer.class) { // page 2 is still on its way when the user sorts
                scrollToEnd(a);
                results(a).onOptionsItemSelected(new ActionMenuItem(a, 0, R.id.jr_button_sort, 0, 0, "sort"));
                ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // Newest first
            }
            // The new sort is expected to start over with a first page of 25, not to add the stale
            // page 2.
            waitFor(() -> rows(a).size() == 25);
            scrollToEnd(a);
            waitFor(() -> rows(a).size() == 30 && a.findViewById(R.id.jr_footer_end_of_results).isShown());
            assertEquals(30, new java.util.HashSet<>(dids(a)).size());
        } finally {
            synchronized (ApiServer.class) { for (String did : added) jobs().remove(did); }
        }
    }

    @Test
    public void newSearchAfterFailedPageStillPagesWhenScreenIsRecreated() throws Exception {
        List<String> added = addPickerJobs(30);
        try {
            JobResults a = launchReady();
            search(a, "Picker", "Chicago, IL");
            // With the server stopped, the page 2 request fails and the end-of-results footer is
            // shown.
            ApiServer.stop(); // page 2 fails
            scrollToEnd(a);
            waitFor(() -> a.findViewById(R.id.jr_footer_end_of_results).isShown());
            // The server is restarted on port 8089, the port the deep-link test's URLs use.
            ApiServer.start(8089);
            a.onOptionsItemSelected(new ActionMenuItem(a, 0, R.id.mn_button_search, 0, 0, "search"));
            search(a, "Picker", "Chicago, IL");
            controller.recreate(); // the device turns
            waitFor(() -> true);
            JobResults b = controller.get();
            // After the recreate the new screen holds a first page of 25 and can still page to 30,
            // so the earlier failure does not stop paging for the new search.
            assertEquals(25, rows(b).size());
            scrollToEnd(b);
            waitFor(() -> rows(b).size() == 30);
        } finally {
            synchronized (ApiServer.class) { for (String did : added) jobs().remove(did); }
        }
    }

    @Test
    public void recentSearchesAreRecordedListedAndRestoreTheForm() {
        JobResults a = launchReady();
        Dialog d = searchDialog(a);
        type(d, R.id.sr_keywords, "Cashier");
        type(d, R.id.sr_location, "Austin, TX");
        ((CheckBox) d.findViewById(R.id.sr_exclude_nationwide)).setChecked(false);
        ((CheckBox) d.findViewById(R.id.sr_exclude_non_mobile_apply)).setChecked(true);
        d.findViewById(R.id.sr_toggle_more_options).performClick();
        ((Spinner) d.findViewById(R.id.sr_location_radius)).setSelection(4);
        // Five of six types are unchecked here, so only Seasonal stays selected.
        choose(d, R.id.sr_employment_type, "Full time", "Part time", "Contractor", "Contract to hire", "Intern"); // leaves Seasonal
        submit(a, d);
        assertEquals(Arrays.asList("J3G7AB61XS0014"), dids(a)); // the seasonal cashier

        a.onOptionsItemSelected(new ActionMenuItem(a, 0, R.id.mn_button_search, 0, 0, "search"));
        d = searchDialog(a);
        assertEquals("Cashier", text(d, R.id.sr_keywords)); // newest entry prefilled
        type(d, R.id.sr_keywords, "Nurse");
        type(d, R.id.sr_location, "Chicago, IL");
        ((CheckBox) d.findViewById(R.id.sr_exclude_nationwide)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.sr_exclude_non_mobile_apply)).setChecked(false);
        // Toggling again hides the more-options section, so this search is stored as a basic one.
        d.findViewById(R.id.sr_toggle_more_options).performClick(); // back to a basic search
        submit(a, d);
        assertEquals(Arrays.asList("J3G7AB61XS0006"), dids(a));

        a.onOptionsItemSelected(new ActionMenuItem(a, 0, R.id.mn_button_search, 0, 0, "search"));
        Dialog h = searchDialog(a);
        Spinner history = (Spinner) h.findViewById(R.id.sr_recent_search_list);
        // Two distinct searches, two entries, and the label reads Recent searches.
        assertEquals(2, history.getAdapter().getCount());
        assertEquals("Recent searches", text(h, R.id.sr_recent_search));
        // Index 1 is the older Cashier search. Every field, checkbox, the open options section,
        // radius 50 and Seasonal must come back with it.
        history.setSelection(1);
        frames();
        waitFor(() -> "Cashier".equals(text(h, R.id.sr_keywords)));
        assertEquals("Austin, TX", text(h, R.id.sr_location));
        assertFalse(((CheckBox) h.findViewById(R.id.sr_exclude_nationwide)).isChecked());
        assertTrue(((CheckBox) h.findViewById(R.id.sr_exclude_non_mobile_apply)).isChecked());
        assertTrue(h.findViewById(R.id.sr_more_options).isShown());
        // Spinner index 4 is 50 in miles; the kilometre test expects 80 at the same index.
        assertEquals("50", ((Spinner) h.findViewById(R.id.sr_location_radius)).getSelectedItem());
        assertEquals(Arrays.asList("Seasonal"), ((MultiSelectSpinner) h.findViewById(R.id.sr_employment_type)).getSelections());
        // Index 0 is the Nurse search, stored with more options hidden, so restoring it hides them
        // again.
        history.setSelection(0);
        frames();
        waitFor(() -> "Nurse".equals(text(h, R.id.sr_keywords)));
        assertTrue(((CheckBox) h.findViewById(R.id.sr_exclude_nationwide)).isChecked());
        assertFalse(((CheckBox) h.findViewById(R.id.sr_exclude_non_mobile_apply)).isChecked());
        assertFalse(h.findViewById(R.id.sr_more_options).isShown());
    }

    @Test
    public void kilometreRadiusOfRecentSearchIsRestored() throws Exception {
        // Must run before launch, so the screen reads the replaced resources from the start.
        usesKilometres();
        JobResults a = launchReady();
        Dialog d = searchDialog(a);
        type(d, R.id.sr_keywords, "Cashier");
        type(d, R.id.sr_location, "Austin, TX");
        d.findViewById(R.id.sr_toggle_more_options).performClick();
        ((Spinner) d.findViewById(R.id.sr_location_radius)).setSelection(4);
        // With sr_uses_miles read as false, index 4 of the radius spinner is 80.
        assertEquals("80", ((Spinner) d.findViewById(R.id.sr_location_radius)).getSelectedItem());
        submit(a, d);
        a.onOptionsItemSelected(new ActionMenuItem(a, 0, R.id.mn_button_search, 0, 0, "search"));
        Dialog h = searchDialog(a); // prefilled from the newest recent search
        frames();
        waitFor(() -> "Cashier".equals(text(h, R.id.sr_keywords)));
        // The reopened dialog is prefilled from the newest search and must keep the kilometre
        // value, not show a miles one.
        assertEquals("80", ((Spinner) h.findViewById(R.id.sr_location_radius)).getSelectedItem());
    }

    @Test
    @Config(shadows = ChicagoGeocoder.class)
    public void currentLocationFillsLocationFromDevicePosition() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enables the GPS provider so the current-location toggle can get a fix from the shadow
        // location manager.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SearchCriteriaModel earlier = criteria("Cashier");
        earlier.setLocation("Seattle, WA");
        // A stored earlier search is what prefills the dialog's location with Seattle, WA.
        SearchCriteriaLoader.insertNoDuplicate(app, earlier);
        JobResults a = launchReady();
        Dialog d = searchDialog(a);
        frames();
        waitFor(() -> "Seattle, WA".equals(text(d, R.id.sr_location))); // prefilled from the earlier search
        type(d, R.id.sr_keywords, "Nurse");
        type(d, R.id.sr_location, "Austin, TX");
        // Pause and resume must not refill the prefilled values over what the user has typed.
        controller.pause().resume(); // the user leaves and returns: what they typed stays
        frames();
        assertEquals("Nurse", text(d, R.id.sr_keywords));
        assertEquals("Austin, TX", text(d, R.id.sr_location));
        // hold the app's background tasks so the location timeout cannot win the race against the fix
        CountDownLatch hold = new CountDownLatch(1);
        // One task on the serial executor blocks on the latch, so any task queued behind it on
        // that executor waits too.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        try {
            d.findViewById(R.id.sr_toggle_current_location).performClick();
            // A GPS fix in Chicago; the shadowed geocoder turns any position into Chicago, IL.
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(41.88);
            fix.setLongitude(-87.63);
            shadowOf(lm).simulateLocation(fix);
            waitFor(() -> "Chicago, IL".equals(text(d, R.id.sr_location)));
        } finally {
            // Released in finally, so the executor is freed even when the wait fails.
            hold.countDown();
        }
        controller.pause().resume(); // and the found location stays, as the search uses it
        frames();
        assertEquals("Chicago, IL", text(d, R.id.sr_location));
        // Once a location is found, the location field is disabled and keeps Chicago, IL across
        // pause and resume.
        assertFalse(d.findViewById(R.id.sr_location).isEnabled());
        submit(a, d);
        // The header keeps the plain count format, even for one job.
        assertEquals("1 jobs for Nurse in Chicago, IL", header(a));
    }

    @Test
    public void locationSuggestionPickedSearchesAgainAndReplacesHistoryEntry() {
        JobResults a = launchReady();
        Dialog d = searchDialog(a);
        type(d, R.id.sr_keywords, "Teller");
        // Springfield alone is ambiguous to the server, so the search leads to a choice dialog
        // rather than results.
        type(d, R.id.sr_location, "Springfield");
        d.findViewById(R.id.search_button_search).performClick();
        handOn();
        // Waits for a new dialog that is not the search dialog and is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != d && ShadowDialog.getLatestDialog().isShowing());
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, choices.getAdapter().getCount());
        assertEquals("Springfield, IL", choices.getAdapter().getItem(0).toString());
        // Picking Springfield, IL searches again. History keeps one entry, the chosen location
        // replacing the typed one.
        choices.performItemClick(null, 0, 0);
        waitFor(() -> rows(a).size() > 0);
        assertEquals(Arrays.asList("J3G7AB61XS0012"), dids(a));
        List<SearchCriteriaModel> history = SearchCriteriaLoader.selectSearchHistory(a);
        assertEquals(1, history.size());
        assertEquals("Springfield, IL", history.get(0).getLocation());
    }

    @Test
    public void additionalJobsOfGroupOpenCompanyResults() {
        JobResults a = launchReady();
        // Warehouse with no location yields one visible row, whose company group holds two more
        // jobs.
        search(a, "Warehouse", "");
        assertEquals(1, rows(a).size());
        frames();
        View more = findText(a.findViewById(android.R.id.list), "2 more jobs from this company");
        ((View) more.getParent()).performClick();
        Intent next = nextStartedActivity();
        // The company screen is started from the intent the click produced, not through handOn, so
        // it is a second JobResults instance.
        JobResults company = start(JobResults.class, next);
        waitFor(() -> header(company) != null);
        // The company screen counts all three of the company's jobs in every location and uses its
        // own action bar title.
        assertEquals("3 jobs at Acme Logistics in all locations", header(company));
        assertEquals(a.getString(R.string.company_job_results_title), company.getSupportActionBar().getTitle());
    }

    @Test
    public void deepLinkOpensResultsAndHomeLinkOpensDrawer() {
        // Deep links start fresh screens through launch, so the first-run state has to be set
        // first.
        ready();
        JobResults a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8089/jobs?keywords=nurse&location=Chicago%2C%20IL")));
        waitFor(() -> header(a) != null);
        assertEquals("1 jobs for nurse in Chicago, IL", header(a));
        assertEquals("nurse", SearchCriteriaLoader.selectSearchHistory(a).get(0).getKeyword());
        JobResults noKeywords = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8089/jobs?location=Brooklyn%2C%20NY")));
        waitFor(() -> header(noKeywords) != null);
        // Without keywords the header still reads "for" with the keyword slot blank, and the
        // history entry's keyword is the empty string.
        assertEquals("2 jobs for in Brooklyn, NY", header(noKeywords));
        assertEquals("", SearchCriteriaLoader.selectSearchHistory(a).get(0).getKeyword());
        JobResults home = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8089/home")));
        // The home link opens the drawer and adds no search dialog fragment.
        assertTrue(home.isDrawerOpen());
        assertNull(fragment(home, "searchDialog"));
    }

    @Test
    public void categoriesComeFromServerAndFromRawFileWhenUnreachable() {
        JobResults a = launchReady(); // the first start runs JobCategoryService
        assertTrue(categories(a).contains("Warehouse"));
        // Ten categories come from the server on the first start.
        assertEquals(10, categories(a).size());
        ApiServer.stop();
        // With the server stopped, the category service is run directly; its fallback list has
        // eleven entries, one being Marketing.
        Robolectric.buildIntentService(JobCategoryService.class, new Intent()).create().handleIntent().destroy();
        List<String> fallback = categories(a);
        assertEquals(11, fallback.size());
        assertTrue(fallback.contains("Marketing"));
    }

    @Test
    public void upgradeFromVersion7DropsTheStoredCategories() {
        // Builds a version 7 database under the name socrates_db, with the tables the test lists
        // and one stored category row. The app opens it on the next launch.
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("socrates_db", 0, null);
        for (String table : new String[] {
                "user (rowId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, rowCreated INTEGER NOT NULL, email VARCHAR UNIQUE, externalId VARCHAR UNIQUE, firstName VARCHAR, lastName VARCHAR, passwordEncrypted VARCHAR)",
                "viewedJob (rowId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, rowCreated INTEGER NOT NULL, did VARCHAR UNIQUE)",
                "resume (rowId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, rowCreated INTEGER NOT NULL, externalId VARCHAR UNIQUE, title VARCHAR, text VARCHAR)",
                "jobCategory (rowId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, code VARCHAR UNIQUE, value VARCHAR)",
                "coverLetter (rowId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, did VARCHAR UNIQUE, name VARCHAR, text VARCHAR, created INTEGER NOT NULL)",
                "searchCriteria (rowId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, rowCreated INTEGER NOT NULL, keywords VARCHAR, location VARCHAR, isExcludeNationwide INTEGER, company VARCHAR, radius VARCHAR, withinDays VARCHAR, employmentTypeKey VARCHAR, jobCategory VARCHAR, isExcludeNonMobileApply INTEGER)",
                "savedJob (rowId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, createdDate DATETIME, appliedDate DATETIME, did VARCHAR UNIQUE, title VARCHAR, isApplied INTEGER DEFAULT 0, isDelete INTEGER DEFAULT 0, isLocal INTEGER DEFAULT 1, resumeTitle VARCHAR, resumeText VARCHAR, coverLetterTitle VARCHAR, coverLetterText VARCHAR, description VARCHAR, company VARCHAR, location VARCHAR, surveyAnswer VARCHAR, notificationID INTEGER)",
                "applyingJob (rowId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, rowCreated INTEGER NOT NULL, resumeDid VARCHAR NOT NULL, tryCount INTEGER DEFAULT 0, jobDid VARCHAR NOT NULL)",
                "pushNotificationTracking (type INT NOT NULL, lastScheduledDate DATETIME NOT NULL)" })
            old.execSQL("CREATE TABLE " + table);
        old.execSQL("INSERT INTO jobCategory (code, value) VALUES ('JN030', 'Telemarketing')");
        // Version 7 makes the next open by the app an upgrade; after it Telemarketing must be gone
        // from the categories.
        old.setVersion(7);
        old.close();
        // synced within the hour, so the start loads no categories
        AppPreferences.setLastSyncDateMillis(RuntimeEnvironment.getApplication(), System.currentTimeMillis());
        assertFalse(categories(launchReady()).contains("Telemarketing"));
    }

    @Test
    public void resultsShownAreReportedToStatsWhenScreenStops() {
        JobResults a = launchReady();
        search(a, "Forklift", "Chicago, IL");
        frames();
        // Stopping the screen is what sends the view report; the wait reads the server's record
        // under its lock.
        controller.pause().stop();
        waitFor(() -> { synchronized (ApiServer.class) { return !ApiServer.JOB_VIEWS.isEmpty(); } });
        Map<String, String> report;
        synchronized (ApiServer.class) { report = ApiServer.JOB_VIEWS.get(0); }
        assertEquals("job_search", report.get("event_type"));
        // Compared as sets, so the order of DIDs in the comma-separated field does not matter.
        assertEquals(new java.util.HashSet<>(Arrays.asList(FORKLIFT, WAREHOUSE_CHICAGO)), new java.util.HashSet<>(Arrays.asList(report.get("job_results").split(","))));
    }

    // ---- rules

    @Test
    public void historyKeepsFiveNewestWithoutDuplicates() throws InterruptedException {
        Context c = RuntimeEnvironment.getApplication();
        // Worked case: k1 to k7 are stored, then k4 again. Keeping five newest without duplicates
        // leaves k4 moved to the front, then k7, k6, k5, k3, while k1 and k2 are dropped.
        for (int i = 1; i <= 7; i++) {
            SearchCriteriaLoader.insertNoDuplicate(c, criteria("k" + i));
            Thread.sleep(5); // searches a user makes are never in the same millisecond
        }
        SearchCriteriaLoader.insertNoDuplicate(c, criteria("k4"));
        List<String> kept = new ArrayList<>();
        for (SearchCriteriaModel m : SearchCriteriaLoader.selectSearchHistory(c)) kept.add(m.getKeyword());
        assertEquals(Arrays.asList("k4", "k7", "k6", "k5", "k3"), kept);
        // Counting rows through the provider shows that the other entries no longer exist at all,
        // not merely that the history query hides them.
        Cursor all = c.getContentResolver().query(Uri.parse("content://com.cyrerix.SugarDrone.SearchCriteria/searchCriteria/"), null, null, null, null);
        assertEquals(5, all.getCount());
        all.close();
    }

    @Test
    public void hostSiteAndCountryMapping() {
        // GB maps to UK, lowercase keys are accepted, and an unknown code or null falls back to
        // US.
        assertEquals("UK", Utility.getHostSiteForCountry("GB"));
        assertEquals("UK", Utility.getHostSiteForCountry("uk")); // host-site keys map to themselves
        assertEquals("DE", Utility.getHostSiteForCountry("de"));
        assertEquals("US", Utility.getHostSiteForCountry("BR")); // no site of its own
        assertEquals("US", Utility.getHostSiteForCountry(null));
        // The reverse mapping turns the UK site back into GB.
        assertEquals("GB", Utility.getCountryCodeForHostSite("UK"));
        assertTrue(Utility.countryHasNationwideJobs("US"));
        assertFalse(Utility.countryHasNationwideJobs("DE"));
    }

    @Test
    public void germanCountrySearchesGermanJobsWithoutCollapse() {
        JobResults a = launchReady();
        Dialog d = searchDialog(a);
        type(d, R.id.sr_keywords, "Lagerhelfer");
        type(d, R.id.sr_location, "");
        ((Spinner) d.findViewById(R.id.sr_country)).setSelection(3); // Germany
        frames();
        assertFalse(d.findViewById(R.id.sr_nationwide_row).isShown());
        submit(a, d);
        assertEquals(Arrays.asList("J3G7AB61XS0017"), dids(a));
        // The chosen country's site is stored as the default for later searches.
        assertEquals("DE", AppPreferences.getDefaultHostSiteForSearch(a));
    }

    // ---- helpers

    /** The device's geocoder: every position is in Chicago, IL. */
    @Implements(Geocoder.class)
    public static class ChicagoGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address place = new Address(Locale.US);
            place.setLocality("Chicago");
            place.setAdminArea("IL");
            place.setCountryCode("US");
            return Arrays.asList(place);
        }
    }


    /** A build set for kilometres: the app's sr_uses_miles resource reads false. */
    private static void usesKilometres() throws Exception {
        android.content.res.Resources base = app().getResources();
        // A Resources built on the same assets, metrics and configuration, differing only in the
        // string read for sr_uses_miles.
        android.content.res.Resources km = new android.content.res.Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.sr_uses_miles ? "false" : super.getString(id);
            }
        };
        // Writes SocratesApp's static resources field by reflection; the null target is accepted
        // because the field is static.
        Field resources = com.cyrerix.SugarDrone.SocratesApp.class.getDeclaredField("resources");
        resources.setAccessible(true);
        resources.set(null, km);
    }

    private static void scrollToEnd(JobResults a) {
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // Selects the last row, then draws frames so the list's scroll callback fires.
        list.setSelection(list.getCount() - 1);
        frames();
    }

    private static void ready() {
        // Marks the first-run dialogs as answered and the drawer as opened before, so the launch
        // neither shows them nor opens the drawer.
        firstRunDialogsAnswered();
        AppPreferences.setUserHasOpenedNavigationDrawer(RuntimeEnvironment.getApplication(), true);
    }

    /** The launcher for a user past the first-run dialogs: the search dialog opens by itself. */
    private JobResults launchReady() {
        ready();
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private JobResults launch(Intent intent) {
        // setup takes the activity through create, start and resume; the controller is kept for
        // later steps.
        controller = Robolectric.buildActivity(JobResults.class, intent).setup();
        waitFor(() -> true);
        return controller.get();
    }

    /** Delivers the JobResults intent the app started to the running JobResults (CLEAR_TOP|SINGLE_TOP). */
    private void handOn() {
        Intent next = nextStartedActivity();
        // The search button does not update the list in place. It starts a JobResults intent,
        // which must be delivered with newIntent before any results show.
        assertEquals(JobResults.class.getName(), next.getComponent().getClassName());
        controller.newIntent(next);
        waitFor(() -> true);
    }

    private void search(JobResults a, String keywords, String location) {
        Dialog d = searchDialog(a);
        type(d, R.id.sr_keywords, keywords);
        type(d, R.id.sr_location, location);
        submit(a, d);
    }

    private void submit(JobResults a, Dialog d) {
        d.findViewById(R.id.search_button_search).performClick();
        handOn();
        // Waits for rows or for the no-results view, so a search with zero results also ends the
        // wait.
        waitFor(() -> !rows(a).isEmpty() || a.findViewById(R.id.jr_none).getVisibility() == View.VISIBLE);
    }

    private static Object fragment(JobResults a, String tag) {
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static JobResultsFragment results(JobResults a) {
        return (JobResultsFragment) fragment(a, "jobResults");
    }

    private static Dialog searchDialog(JobResults a) {
        // The fragment is added before its dialog exists, so both have to be non-null.
        waitFor(() -> fragment(a, "searchDialog") != null && ((DialogFragment) fragment(a, "searchDialog")).getDialog() != null);
        return ((DialogFragment) fragment(a, "searchDialog")).getDialog();
    }

    private static void cancel(JobResults a, Dialog d) {
        d.findViewById(R.id.search_button_cancel).performClick();
        waitFor(() -> fragment(a, "searchDialog") == null);
    }

    /** Taps the multi-select spinner and toggles the named entries in its list, then OK. */
    private static void choose(Dialog d, int id, String... labels) {
        d.findViewById(id).performClick();
        // Frames are drawn before the item clicks, so the check marks the list starts with are in
        // place.
        frames(); // the list binds the check marks it starts with
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = pick.getListView();
        for (String label : labels) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each click toggles an entry. Entries not named keep their state, and a label
                // with no match is passed over.
                if (label.equals(list.getAdapter().getItem(i).toString())) list.performItemClick(null, i, i);
            }
        }
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    private static List<String> categories(JobResults a) {
        return SearchCriteriaLoader.getJobCategoriesValue(a);
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The results header as shown, or null while it is hidden. */
    private static String header(JobResults a) {
        View h = a.findViewById(R.id.jr_header_container);
        // Empty text and a missing or hidden container both yield null, which lets callers wait on
        // header(a) != null.
        String text = h != null && h.getVisibility() == View.VISIBLE ? ((TextView) a.findViewById(R.id.jr_header_text)).getText().toString() : "";
        return text.isEmpty() ? null : text;
    }

    private static List<ListedJobModel> rows(JobResults a) {
        List<ListedJobModel> rows = new ArrayList<>();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // An empty list results when the list has no adapter or is not visible; items that are not
        // ListedJobModel are skipped.
        if (list.getAdapter() != null && list.getVisibility() == View.VISIBLE)
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (list.getAdapter().getItem(i) instanceof ListedJobModel) rows.add((ListedJobModel) list.getAdapter().getItem(i));
        return rows;
    }

    private static List<String> dids(JobResults a) {
        List<String> dids = new ArrayList<>();
        for (ListedJobModel m : rows(a)) dids.add(m.getDid());
        return dids;
    }

    private static SearchCriteriaModel criteria(String keywords) {
        SearchCriteriaModel m = new SearchCriteriaModel();
        m.setKeyword(keywords);
        m.setCountry("US");
        return m;
    }

    /** Lets the host draw some frames (layout, list scroll callbacks). */
    private static void frames() {
        // Five steps of 20 ms, 100 ms of main-looper time in all.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the drawer's slide to its end, as the frames the host draws would (computeScroll per frame). */
    private static void settleDrawer(JobResults a) {
        View drawer = a.findViewById(R.id.drawer_layout);
        // At most 100 steps of 16 ms, ending early once the drawer reports closed.
        for (int i = 0; i < 100 && a.isDrawerOpen(); i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> jobs() throws Exception {
        // Reads the server's static DATA object and its jobs map, keyed by DID; the callers hold
        // the ApiServer lock.
        Field data = ApiServer.class.getDeclaredField("DATA");
        data.setAccessible(true);
        Object d = data.get(null);
        Field jobs = d.getClass().getDeclaredField("jobs");
        jobs.setAccessible(true);
        return (Map<String, Object>) jobs.get(d);
    }

    /** Adds n copies of the Chicago warehouse job, each with its own DID and title "Picker n", to the server's data. */
    private static List<String> addPickerJobs(int n) throws Exception {
        List<String> added = new ArrayList<>();
        synchronized (ApiServer.class) {
            Map<String, Object> jobs = jobs();
            Object template = jobs.get(WAREHOUSE_CHICAGO);
            for (int i = 1; i <= n; i++) {
                java.lang.reflect.Constructor<?> c = template.getClass().getDeclaredConstructor();
                c.setAccessible(true);
                Object copy = c.newInstance();
                // Copies every declared field value, so object-valued fields are shared with the
                // template and not duplicated.
                for (Field f : template.getClass().getDeclaredFields()) {
                    f.setAccessible(true);
                    f.set(copy, f.get(template));
                }
                set(copy, "did", "JPICK" + i);
                set(copy, "title", "Picker " + i);
                // DIDs run JPICK1 to JPICKn; the caller gets them back so it can remove them
                // afterwards.
                jobs.put("JPICK" + i, copy);
                added.add("JPICK" + i);
            }
        }
        return added;
    }

    private static void set(Object o, String field, Object value) throws Exception {
        // Looks the field up on the object's own class only, so inherited fields are not found.
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }
}
