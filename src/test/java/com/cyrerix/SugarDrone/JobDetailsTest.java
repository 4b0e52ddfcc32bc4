/*
 * Drives the job-details screen end to end against the local ApiServer on port 8089. A search
 * starts JobResults, and tapping a result row produces the intent that JobDetails is then started
 * with. Each test checks what the screen shows, or which activity, dialog, toast or server record
 * a user action leads to. Every intent handed to the next activity first goes through a parcel
 * round trip, so its extras arrive as they would between real activities. The app only advances
 * inside waitFor, which idles the main looper and runs started services, so each action is
 * followed by a waitFor before its effects are asserted.
 */
package com.cyrerix.SugarDrone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.ApiServer;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.cyrerix.SugarDrone.Activities.AddResume;
import com.cyrerix.SugarDrone.Activities.AnonymousApplyActivity;
import com.cyrerix.SugarDrone.Activities.JobDetails;
import com.cyrerix.SugarDrone.Activities.JobResults;
import com.cyrerix.SugarDrone.Activities.RegisteredApplyActivity;
import com.cyrerix.SugarDrone.Loaders.ListedJobLoader;
import com.cyrerix.SugarDrone.Loaders.ListedResumeLoader;
import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.Models.SearchCriteriaModel;
import com.cyrerix.SugarDrone.Utils.AppPreferences;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Inherits the per-test server start, the process-wide state reset, and the waitFor, start and
 * nextStartedActivity helpers from JobTestBase.
 */
public class JobDetailsTest extends JobTestBase {

    /** Each test is a fresh install: no database, applied-job cache or Facebook session of the last test. */


    /** Results for the keyword, as the search dialog hands them on, with the first-run dialogs accepted. */
    private static JobResults results(String keyword) {
        // These preferences are written before the activity is built, so they are already in place
        // while JobResults is set up.
        firstRunDialogsAnswered();
        SearchCriteriaModel criteria = new SearchCriteriaModel();
        criteria.setKeyword(keyword);
        criteria.setCountry("US");
        criteria.setIsExcludeNationwide(false);
        // start runs the whole create, start and resume cycle and then one waitFor pass before it
        // returns.
        JobResults activity = start(JobResults.class, new Intent(app(), JobResults.class).putExtra("searchCriteria", criteria));
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Waits until the adapter holds more items than header views, meaning at least one job row
        // has arrived; a count equal to the header count still means no results yet.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        return activity;
    }

    /** The intent as another activity receives it: written to a parcel and read back, as the host does. */
    private static Intent parcelled(Intent intent) {
        // Parcel.obtain takes a parcel from the pool, which is why it is recycled once the copy
        // has been read.
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        // Rewinds to the start; without this, createFromParcel would read from the end of the
        // written data.
        p.setDataPosition(0);
        // The copy holds its extras as read back from the parcel, so a model that does not survive
        // writeToParcel and its CREATOR fails here rather than only on a device.
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return copy;
    }

    private static JobDetails startDetails(Intent intent) {
        // Fails at once when the tap started some other activity; a null intent from
        // nextStartedActivity would throw here instead.
        assertEquals(JobDetails.class.getName(), intent.getComponent().getClassName());
        JobDetails details = start(JobDetails.class, parcelled(intent));
        // jd_loading going GONE marks the end of the details load, whether it succeeded or failed;
        // the failed-load test relies on the failure case.
        waitFor(() -> details.findViewById(R.id.jd_loading).getVisibility() == View.GONE);
        return details;
    }

    /** Taps the job row of the result at the position; returns the intent it started. */
    private static Intent tapResult(JobResults activity, int position) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Adapter positions count the header views, so result 0 sits at index
        // getHeaderViewsCount(). The click goes to the jl_row_job child of a freshly built row
        // view, not to the list item itself.
        list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list).findViewById(R.id.jl_row_job).performClick();
        // The click only records the start with the application shadow and launches nothing, so
        // the intent is read back here.
        return nextStartedActivity();
    }

    private static JobDetails open(String keyword) {
        // Searches for the keyword, taps the first result and starts the details screen from the
        // intent that tap produced.
        return startDetails(tapResult(results(keyword), 0));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        // Only VISIBLE counts: INVISIBLE and GONE both give false.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The share menu as the action bar builds it; selects the item as a tap on it does. */
    private static void tapMenu(JobDetails a, int id) {
        // The share items are declared by the fragment in the left pane, so the menu is built
        // through that fragment's onCreateOptionsMenu rather than the activity's.
        Fragment tabs = a.getSupportFragmentManager().findFragmentById(R.id.left_pane_fragment_container);
        MenuBuilder menu = new MenuBuilder(a);
        ((SherlockFragment) tabs).onCreateOptionsMenu(menu, a.getSupportMenuInflater());
        com.actionbarsherlock.view.MenuItem item = menu.findItem(id);
        // A hidden item is out of the user's reach, so the test fails here instead of selecting
        // it.
        assertTrue(item.isVisible());
        // Selection goes through the activity's onMenuItemSelected, as the options panel would
        // dispatch it.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        // A condition that is already true gives exactly one pass: the looper is idled and the
        // started services run once.
        waitFor(() -> true);
    }

    /** Robolectric's TabHost keeps the tab specs itself and draws no indicators; selecting the tab is what a tap on it does. */
    private static void tapTab(Activity a, String tag) {
        ((android.widget.TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        waitFor(() -> true);
    }

    private static void tapApply(JobDetails a) {
        // The button must be VISIBLE; after a failed load it is INVISIBLE and this assertion
        // fails.
        assertTrue(shown(a, R.id.jd_button_apply));
        a.findViewById(R.id.jd_button_apply).performClick();
        waitFor(() -> true);
    }

    private static void answerYes() {
        // Takes whichever alert dialog showed last, so this must be called right after the action
        // that opens the confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    // ---- one test a job

    @Test
    public void tappedResultShowsServerJobAndBackRefreshesMarkers() {
        JobResults results = results("Forklift");
        // The request intent is kept because receiveResult below must be given the same intent the
        // list started.
        Intent request = tapResult(results, 0);
        JobDetails d = startDetails(request);
        assertEquals("Forklift Operator", text(d, R.id.jd_title));
        assertEquals("Acme Logistics", text(d, R.id.jd_company_name));
        assertEquals("Naperville, IL", text(d, R.id.jd_location));
        assertEquals("$20/hr", text(d, R.id.jd_pay));
        assertEquals("Warehouse, Transportation", text(d, R.id.jd_categories));
        assertTrue(text(d, R.id.jd_description).contains("reach forklifts"));
        assertTrue(text(d, R.id.jd_contact).startsWith("630-555-0111"));
        assertTrue(shown(d, R.id.jd_experience_required_row));
        assertEquals("1+ years", text(d, R.id.jd_experience_required));
        assertFalse(shown(d, R.id.jd_travel_required_row));
        assertEquals("Apply", text(d, R.id.jd_button_apply));
        // Saving flips the button's label to the unsave text at once, without a waitFor.
        d.findViewById(R.id.jd_button_save).performClick();
        assertEquals(d.getString(R.string.jd_button_unsave), text(d, R.id.jd_button_save));

        // back: the result goes to the list, whose row now shows the job viewed and saved
        d.finish();
        // finish does not deliver the result; it is handed to the list through receiveResult, with
        // the activity's result code and a parcelled copy of its result intent.
        shadowOf(results).receiveResult(request, shadowOf(d).getResultCode(), parcelled(shadowOf(d).getResultIntent()));
        waitFor(() -> true);
        ListView list = (ListView) results.findViewById(android.R.id.list);
        // The first job row again sits right after the header views.
        ListedJobModel row = (ListedJobModel) list.getAdapter().getItem(list.getHeaderViewsCount());
        assertTrue(row.getIsViewed());
        assertTrue(row.getIsSaved());
        TextView title = (TextView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.jl_row_title);
        // A viewed job's title is drawn in the disabled_text colour.
        assertEquals(results.getResources().getColor(R.color.disabled_text), title.getCurrentTextColor());
    }

    @Test
    public void companyTabShowsServerProfile() {
        JobDetails d = open("Forklift");
        tapTab(d, "companyDetails");
        // The company fragment's views may not exist yet when the wait begins, so the lookup is
        // null-checked before visibility is read.
        waitFor(() -> d.findViewById(R.id.cd_company_name) != null && shown(d, R.id.cd_company_name));
        assertEquals("Acme Logistics", text(d, R.id.cd_company_name));
        assertEquals("Our Vision", text(d, R.id.cd_vision_label));
        // The vision body is HTML loaded into a WebView; the shadow keeps the data of the last
        // loadData call, and that data is searched.
        String vision = shadowOf((WebView) d.findViewById(R.id.cd_vision_body)).getLastLoadData().data;
        assertTrue(vision, vision.contains("Every parcel on time"));
    }

    @Test
    public void companyTabLoadsAgainWhenTheUserComesBack() {
        // A controller is kept instead of using open, because the test has to pause and resume
        // this same activity.
        ActivityController<JobDetails> c = Robolectric.buildActivity(JobDetails.class, parcelled(tapResult(results("Forklift"), 0))).setup();
        waitFor(() -> c.get().findViewById(R.id.jd_loading).getVisibility() == View.GONE);
        // The server answers only once the user has left briefly and come back.
        synchronized (ApiServer.class) {
            ((android.widget.TabHost) c.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("companyDetails");
            // Idles the looper inside the block so the tab change is processed before the pause.
            shadowOf(Looper.getMainLooper()).idle();
            // The pause and resume both happen while the ApiServer class lock is still held.
            c.pause().resume();
        }
        // Once the lock is released, the company name has to appear with no further user action.
        waitFor(() -> c.get().findViewById(R.id.cd_company_name) != null && shown(c.get(), R.id.cd_company_name));
        assertEquals("Acme Logistics", text(c.get(), R.id.cd_company_name));
    }

    @Test
    public void similarJobsTabListsRecommendationsAndOpensOne() {
        JobDetails d = open("Forklift");
        tapTab(d, "similarJobs");
        // Position 0 is used directly below for both the item and the click, so this list has no
        // header rows.
        waitFor(() -> d.findViewById(android.R.id.list) != null && ((ListView) d.findViewById(android.R.id.list)).getCount() > 0);
        ListView list = (ListView) d.findViewById(android.R.id.list);
        ListedJobModel first = (ListedJobModel) list.getAdapter().getItem(0);
        assertEquals("J3G7AB61XS0002", first.getDid());
        // performItemClick needs a view, a position and an id; the view is built from the adapter,
        // as the list would draw it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        JobDetails similar = startDetails(nextStartedActivity());
        assertEquals("Warehouse Associate", text(similar, R.id.jd_title));
        assertTrue(text(similar, R.id.jd_description).contains("Joliet cross-dock"));
    }

    @Test
    public void emailJobGoesToShareEndpoint() {
        JobDetails d = open("Forklift");
        tapMenu(d, R.id.jd_button_email);
        // The email form is a dialog, and the last shown dialog is taken to be that form.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.jd_email_from)).setText("me@example.com");
        ((EditText) dialog.findViewById(R.id.jd_email_name)).setText("Bob");
        ((EditText) dialog.findViewById(R.id.jd_email_to)).setText("bob@example.com");
        dialog.findViewById(R.id.jd_email_send).performClick();
        // Success is judged by the toast the screen shows once the send completes.
        waitFor(() -> d.getString(R.string.jd_email_sent_success).equals(ShadowToast.getTextOfLatestToast()));
        // The server keeps mail by recipient; the body greets the name typed into the form and
        // names the job.
        String mail = ApiServer.lastMail("bob@example.com");
        assertTrue(mail, mail.startsWith("Hi Bob,") && mail.contains("Forklift Operator"));
    }

    @Test
    public void smsHandsJobLinkToMessaging() {
        JobDetails d = open("Forklift");
        tapMenu(d, R.id.jd_button_sms);
        Intent sms = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms", sms.getData().getScheme());
        // The body carries the job's share link with a siteid parameter and ends with the ANSMS
        // ipath value.
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains("http://localhost:8089/job/J3G7AB61XS0004?siteid=")
                && sms.getStringExtra("sms_body").endsWith("&ipath=ANSMS"));
    }

    @Test
    public void facebookShareLogsInAndPosts() {
        JobDetails d = open("Forklift");
        tapMenu(d, R.id.jd_button_facebook);
        // JobTestBase clears the active session before each test, so sharing first starts a login
        // activity that asks for publish_stream.
        Intent login = nextStartedActivity();
        assertEquals("com.facebook.LOGIN", login.getAction());
        assertTrue(login.getStringArrayListExtra("permissions").contains("publish_stream"));
        // The login result is fed back with an access token, and the post then succeeds without
        // any further prompt.
        shadowOf(d).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok"));
        waitFor(() -> d.getString(R.string.jd_facebook_post_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void openingJobMarksViewedAndPostsJobView() {
        open("Forklift");
        // A fresh model with only the did set is marked by setListedJobMarkers from the app's
        // local records, which shows that opening the job stored it as viewed.
        ListedJobModel probe = new ListedJobModel();
        probe.setDid("J3G7AB61XS0004");
        ListedJobLoader.setListedJobMarkers(app(), new java.util.ArrayList<>(Collections.singletonList(probe)));
        assertTrue(probe.getIsViewed());
        // The view event reaches the server in the background, so the test polls the server's list
        // under its lock until an entry of type job_view names the job.
        waitFor(() -> {
            synchronized (ApiServer.class) {
                for (Map<String, String> v : ApiServer.JOB_VIEWS)
                    if ("job_view".equals(v.get("event_type")) && String.valueOf(v.get("jobs_viewed")).contains("J3G7AB61XS0004")) return true;
            }
            return false;
        });
    }

    @Test
    public void deepLinkOpensJobDetails() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8089/job/J3G7AB61XS0006?siteid=x"));
        // CATEGORY_BROWSABLE makes the resolution match what a link opened from a browser needs,
        // so the manifest's filter for job links is exercised.
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        android.content.pm.ResolveInfo info = app().getPackageManager().resolveActivity(link, 0);
        assertEquals(JobDetails.class.getName(), info.activityInfo.name);
        // The resolved class is set explicitly because startDetails asserts the component.
        link.setClassName(app(), info.activityInfo.name);
        JobDetails d = startDetails(link);
        assertEquals("Registered Nurse", text(d, R.id.jd_title));
        assertTrue(text(d, R.id.jd_requirements).contains("Illinois RN license"));
    }

    @Test
    public void detailsStillLoadingWhenUserLeavesAreShownOnReturn() {
        // Unlike the deep-link test, there is no resolution here: the link is aimed straight at
        // JobDetails.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8089/job/J3G7AB61XS0006?siteid=x")).setClassName(app(), JobDetails.class.getName());
        ActivityController<JobDetails> c;
        synchronized (ApiServer.class) { // the server has not answered yet while the user leaves and returns
            c = Robolectric.buildActivity(JobDetails.class, link).setup();
            // The whole stop and restart cycle runs while the lock is held, before any answer can
            // reach the screen.
            c.pause().stop();
            c.restart().resume();
        }
        JobDetails d = c.get();
        waitFor(() -> d.findViewById(R.id.jd_loading).getVisibility() == View.GONE);
        assertEquals("Registered Nurse", text(d, R.id.jd_title));
        assertTrue(text(d, R.id.jd_requirements).contains("Illinois RN license"));
        // Apply being shown confirms that the load which finished after the restart was treated as
        // a success.
        assertTrue(shown(d, R.id.jd_button_apply));
    }

    @Test
    public void externalApplyOpensApplyUrlInBrowser() {
        // The first Android result applies on an external site, so the apply tap asks for
        // confirmation first.
        JobDetails d = open("Android");
        tapApply(d);
        answerYes();
        Intent browser = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // With the host site left at its default, the apply URL carries the lhs=US parameter; the
        // DE test below shows it being dropped.
        assertEquals("https://careers.northwind.example/apply?req=4471&lhs=US", browser.getDataString());
    }

    @Test
    public void signedOutApplyGoesToAnonymousApply() {
        JobDetails d = open("Forklift");
        tapApply(d);
        Intent apply = nextStartedActivity();
        assertEquals(AnonymousApplyActivity.class.getName(), apply.getComponent().getClassName());
        // The job travels as the listedJobModel parcelable, and its did is that of the job opened
        // from the search.
        assertEquals("J3G7AB61XS0004", ((ListedJobModel) apply.getParcelableExtra("listedJobModel")).getDid());
    }

    @Test
    public void signedInWithoutResumeIsOfferedAddResume() {
        signIn("ada@example.com", "Secret123");
        JobDetails d = open("Forklift");
        tapApply(d);
        // Signed in with no resume stored, the apply tap asks whether to add one, and the answer
        // here is yes.
        answerYes();
        Intent add = nextStartedActivity();
        assertEquals(AddResume.class.getName(), add.getComponent().getClassName());
        // This flag tells AddResume to return to the previous screen after the upload.
        assertTrue(add.getBooleanExtra("shouldGoBackToPreviousActivityAfterUpload", false));
    }

    @Test
    public void signedInWithResumeGoesToRegisteredApply() {
        String user = signIn("ada@example.com", "Secret123").getExternalId();
        // The resume is put into the server's map under its lock and attached to the signed-in
        // user's external id.
        synchronized (ApiServer.class) {
            ApiServer.Resume r = new ApiServer.Resume();
            r.id = "RES1";
            r.user = user;
            r.title = "Warehouse CV";
            ApiServer.RESUMES.put(r.id, r);
        }
        // The sync service is only recorded as started; waitFor runs it through
        // runStartedServices.
        app().startService(new Intent(app(), com.cyrerix.SugarDrone.Service.ResumeSyncAdapterService.class));
        // Waits until exactly one resume has reached the local store, so the apply decision sees
        // it.
        waitFor(() -> ListedResumeLoader.select(app()).size() == 1);
        JobDetails d = open("Forklift");
        tapApply(d);
        Intent apply = nextStartedActivity();
        assertEquals(RegisteredApplyActivity.class.getName(), apply.getComponent().getClassName());
        // The job has a screener, and its description is passed on to the registered apply screen.
        assertTrue(apply.getBooleanExtra("hasScreener", false));
        assertTrue(apply.getStringExtra("jobDescription").contains("reach forklifts"));
    }

    // ---- rules the jobs rest on

    @Test
    public void emailPrefillsSignedInSenderRefusesEmptyAddressAndReportsUnsent() {
        signIn("ada@example.com", "Secret123");
        JobDetails d = open("Forklift");
        tapMenu(d, R.id.jd_button_email);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The sender field is prefilled with the signed-in user's email.
        assertEquals("ada@example.com", ((EditText) dialog.findViewById(R.id.jd_email_from)).getText().toString());
        ((EditText) dialog.findViewById(R.id.jd_email_name)).setText("Bob");
        // The recipient is still empty at this point, so the dialog stays open and its failure
        // line shows.
        dialog.findViewById(R.id.jd_email_send).performClick();
        waitFor(() -> true);
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.jd_email_failure).getVisibility());

        // with the service unreachable the toast says the email was not sent
        ((EditText) dialog.findViewById(R.id.jd_email_to)).setText("bob@example.com");
        // With the server stopped, the next send cannot reach the share service.
        ApiServer.stop();
        dialog.findViewById(R.id.jd_email_send).performClick();
        // showedToast checks every toast shown, not only the last one.
        waitFor(() -> ShadowToast.showedToast(d.getString(R.string.jd_email_sent_fail)));
        assertFalse(ShadowToast.showedToast(d.getString(R.string.jd_email_sent_success)));
        synchronized (ApiServer.class) {
            assertTrue(ApiServer.MAILS.isEmpty());
        }
    }

    @Test
    public void failedLoadShowsFailureOffersOnlySaveAndPostsNoView() {
        // The link carries no siteid and names a job the server does not know.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8089/job/JNOSUCHJOB"));
        JobDetails d = startDetails(link.setClassName(app(), JobDetails.class.getName()));
        assertTrue(shown(d, R.id.jd_failure));
        // The apply button is INVISIBLE rather than GONE, while save stays usable.
        assertEquals(View.INVISIBLE, d.findViewById(R.id.jd_button_apply).getVisibility());
        assertTrue(shown(d, R.id.jd_button_save));
        // No job view is posted for a job that failed to load.
        synchronized (ApiServer.class) {
            assertTrue(ApiServer.JOB_VIEWS.isEmpty());
        }
    }

    @Test
    public void externalApplyOutsideUsDropsHostParamMarksAppliedAndAsksBeforeReapply() {
        // Marking the host-site defaults as already set, together with DE, gives a device whose
        // host site is not the US.
        AppPreferences.setDidSetHostSiteDefaults(app(), true);
        AppPreferences.setDefaultHostSiteForDevice(app(), "DE");
        JobDetails d = open("Android");
        tapApply(d);
        answerYes();
        // Outside the US host, the lhs parameter is left off the apply URL.
        assertEquals("https://careers.northwind.example/apply?req=4471", nextStartedActivity().getDataString());
        // After the browser start the job counts as applied, and the button reads the reapply
        // text.
        assertEquals(d.getString(R.string.jd_button_reapply), text(d, R.id.jd_button_apply));
        tapApply(d);
        // A second tap asks again, this time with the already-applied message.
        assertEquals(d.getString(R.string.jd_apply_already), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        // Declining starts nothing, so the queue of started activities is empty.
        assertNull(nextStartedActivity());
    }

    @Test
    public void facebookCancelledLoginPostsNothingAndNextShareLogsInAgain() {
        JobDetails d = open("Forklift");
        tapMenu(d, R.id.jd_button_facebook);
        // A cancelled login with no data posts nothing, so no toast appears.
        shadowOf(d).receiveResult(nextStartedActivity(), Activity.RESULT_CANCELED, null);
        waitFor(() -> true);
        assertNull(ShadowToast.getTextOfLatestToast());
        // the closed session is replaced by a new one: log in, then grant the publish permission it asks for
        tapMenu(d, R.id.jd_button_facebook);
        // The second share starts a fresh login; once it succeeds, the publish permission is
        // requested in a separate step.
        shadowOf(d).receiveResult(nextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("access_token", "tok"));
        waitFor(() -> true);
        Intent publish = nextStartedActivity();
        // That second request asks for publish_stream and nothing else.
        assertEquals(Collections.singletonList("publish_stream"), publish.getStringArrayListExtra("permissions"));
        shadowOf(d).receiveResult(publish, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok"));
        waitFor(() -> d.getString(R.string.jd_facebook_post_success).equals(ShadowToast.getTextOfLatestToast()));
    }
}
