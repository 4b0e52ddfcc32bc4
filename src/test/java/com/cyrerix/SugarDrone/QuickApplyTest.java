/*
 * Tests that drive the quick-apply screen against the in-process ApiServer. Each test builds the
 * intent that follows a registered or an anonymous apply, then waits until the recommendations
 * list holds more than two rows. It then taps apply or save on rows found by their title and
 * leaves the screen, so the applying-job queue service sends what was queued. The queue is read
 * back through the provider at QUEUE, both as a row count and as each row's tryCount. Server
 * results are read from ApiServer's static collections while holding the ApiServer.class monitor,
 * the same monitor the setup code holds while writing them.
 */
package com.cyrerix.SugarDrone;

import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import apiserver.ApiServer;

import com.cyrerix.SugarDrone.Activities.QuickApplyActivity;
import com.cyrerix.SugarDrone.Loaders.ApplicationLoader;
import com.cyrerix.SugarDrone.Loaders.SavedJobLoader;
import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.Models.UserModel;
import com.cyrerix.SugarDrone.Service.ResumeSyncAdapterService;

import com.cyrerix.SugarDrone.Models.ApplicationResumeModel;
import com.cyrerix.SugarDrone.Models.ApplyingJobModel;
import com.cyrerix.SugarDrone.Models.RequestApplicationModel;
import com.cyrerix.SugarDrone.Models.ResponseModel;
import com.cyrerix.SugarDrone.Service.ApplyingJobSyncAdapterService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class QuickApplyTest extends JobTestBase {

    /**
     * queued() and tries() both read the apply queue through this provider URI. A row appears when
     * quick apply queues a job and is gone once it is sent or dropped.
     */
    static final Uri QUEUE = Uri.parse("content://com.cyrerix.SugarDrone.ApplyingJob/applyingJob/");

    /** Each test is a fresh install: the process-wide DB helper and applied-job cache must not outlive a test. */

    /** A signed-in user with one resume on the server, synced to the device as sign-in leaves it. */
    static String userWithResume() {
        // The server resume is written under the ApiServer.class monitor. Starting
        // ResumeSyncAdapterService then copies it to the device. The later waitFor has an
        // already-met condition, and callers rely on that sync having run before they continue.
        // The returned "RES1" is the same resume id that queue() stores on its rows.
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
        // Only the job id and title are filled in, since they are all the screen reads here to
        // find the previous job. A null resumeDid, as in the reload test, still puts the extra on
        // the intent with a null value.
        ListedJobModel job = new ListedJobModel();
        job.setDid(did);
        job.setTitle(title);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuickApplyActivity.class);
        intent.putExtra("previousJob", job);
        intent.putExtra("resumeDid", resumeDid);
        return intent;
    }

    /**
     * Counts every queued row. The try-with-resources block closes the cursor even when getCount
     * throws.
     */
    static int queued() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(QUEUE, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Only rows that are currently laid out are list children. That is why callers first measure
     * and lay the list out 4000 pixels tall, so every row exists. The method returns null when no
     * child shows the title.
     */
    static View row(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (findText(list.getChildAt(i), title) != null) return list.getChildAt(i);
        return null;
    }

    /**
     * Apply on "Warehouse Associate" only queues the job and marks it applied, and save on
     * "Forklift Operator" stores one saved job. The server receives nothing until the activity is
     * paused and stopped, which starts the queue service. The test then waits for the queue to
     * empty and checks that exactly one application arrived, with the asserted ipath and the
     * user's synced resume id.
     */
    @Test
    public void quickApplyQueuesSavesAndSendsOnLeaving() {
        String resume = userWithResume();
        ActivityController<QuickApplyActivity> c = Robolectric.buildActivity(QuickApplyActivity.class,
                afterApply("J3G7AB61XS0001", "Warehouse Associate", resume)).setup();
        ListView list = (ListView) c.get().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        // Sizes the list to 480 by 4000 pixels so that row() can find both titles among its
        // children.
        list.measure(0, 0); list.layout(0, 0, 480, 4000);
        View joliet = row(list, "Warehouse Associate");
        assertNotNull(joliet);
        joliet.findViewById(R.id.jfl_button_apply).performClick();
        View forklift = row(list, "Forklift Operator");
        forklift.findViewById(R.id.jfl_button_save).performClick();
        assertEquals(1, queued());
        assertEquals("Warehouse Associate", SavedJobLoader.selectApplied(c.get()).get(0).getTitle());
        assertEquals("Forklift Operator", SavedJobLoader.selectSaved(c.get()).get(0).getTitle());
        assertEquals(1, SavedJobLoader.selectSaved(c.get()).size());
        synchronized (ApiServer.class) { assertEquals(0, ApiServer.APPLICATIONS.size()); }

        c.pause().stop();
        waitFor(() -> queued() == 0);
        synchronized (ApiServer.class) {
            assertEquals(1, ApiServer.APPLICATIONS.size());
            assertEquals("ANRBA", ApiServer.APPLICATIONS.get(0).ipath);
            assertEquals(resume, ApiServer.APPLICATIONS.get(0).resume);
        }
    }

    /**
     * Holding the ApiServer.class monitor across setup, leaving and coming back keeps the server
     * from answering until after restart().resume(). The list can therefore only fill from a load
     * made on return. Once it fills, the loading view must be GONE.
     */
    @Test
    public void recommendationsLoadAgainWhenTheUserComesBack() {
        ActivityController<QuickApplyActivity> c = Robolectric.buildActivity(QuickApplyActivity.class,
                afterApply("J3G7AB61XS0001", "Warehouse Associate", null));
        // The server answers only once the user has left and come back.
        synchronized (ApiServer.class) {
            c.setup();
            c.pause().stop();
            c.restart().resume();
        }
        ListView list = (ListView) c.get().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        assertEquals(View.GONE, c.get().findViewById(R.id.qa_loading).getVisibility());
    }

    /**
     * Orders rows by rowId, which is their insertion order, and returns each row's tryCount. For
     * example, one row that failed twice gives {2}, and an empty queue gives an empty array.
     */
    static int[] tries() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(QUEUE, null, null, null, "rowId")) {
            int[] t = new int[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) t[i] = c.getInt(c.getColumnIndex("tryCount"));
            return t;
        }
    }

    /** Quick apply to the row with that title, then leave the screen (which starts the queue service). */
    static void applyAndLeave(Intent intent, String title) {
        // Runs the whole flow for one title. The test waits for the list to fill, lays it out so
        // the row exists, and taps apply. pause().stop() then starts the queue service, and the
        // closing waitFor gives it time to run.
        ActivityController<QuickApplyActivity> c = Robolectric.buildActivity(QuickApplyActivity.class, intent).setup();
        ListView list = (ListView) c.get().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        list.measure(0, 0); list.layout(0, 0, 480, 4000);
        row(list, title).findViewById(R.id.jfl_button_apply).performClick();
        c.pause().stop();
        waitFor(() -> true);
    }

    /**
     * Trace of the retry rule. Run 1 posts with resume "GONE", fails, and leaves tryCount 1. Run 2
     * sends the new good row and removes it, and retries the old row to tryCount 2. Runs 3 and 4
     * fail again, so one row stays queued. Run 5 is the fifth failure, the row is dropped, and the
     * queue is empty.
     */
    @Test
    public void failedApplyIsRetriedUntilFifthFailureWhileSentOnesAreRemoved() {
        String resume = userWithResume();
        // a resume the server does not know: every post fails
        applyAndLeave(afterApply("J3G7AB61XS0001", "Warehouse Associate", "GONE"), "Forklift Operator");
        assertArrayEquals(new int[] { 1 }, tries());
        // next quick apply with a good resume: its row is sent and removed, the failed one retried
        applyAndLeave(afterApply("J3G7AB61XS0001", "Warehouse Associate", resume), "Warehouse Associate");
        assertArrayEquals(new int[] { 2 }, tries());
        synchronized (ApiServer.class) {
            assertEquals(1, ApiServer.APPLICATIONS.size());
            assertEquals(resume, ApiServer.APPLICATIONS.get(0).resume);
        }
        for (int run = 3; run <= 5; run++) {
            RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), ApplyingJobSyncAdapterService.class));
            waitFor(() -> true);
            assertEquals(run < 5 ? 1 : 0, queued());
        }
        assertArrayEquals(new int[0], tries());
    }

    /**
     * Inserts a queue row directly through the loader, bypassing the activity, with the fixed
     * resume id "RES1".
     */
    static void queue(String did) {
        ApplyingJobModel job = new ApplyingJobModel();
        job.setDid(did);
        job.setResumeDid("RES1");
        ApplicationLoader.insertApplyingJob(RuntimeEnvironment.getApplication(), job);
    }

    /**
     * With the server stopped, each send keeps retrying. onHandleIntent is called on its own
     * thread so the test can act mid-run. TIMED_WAITING marks the worker sleeping between tries of
     * the first row, and the second row is inserted at that moment. Expected afterwards: the first
     * row counts one failure and the second is still queued with tryCount 0.
     */
    @Test
    public void applicationQueuedWhileTheQueueIsSentStaysQueued() throws Exception {
        queue("J3G7AB61XS0001");
        ApiServer.stop(); // no connection: each send is tried for some seconds
        ApplyingJobSyncAdapterService s = Robolectric.buildIntentService(ApplyingJobSyncAdapterService.class).create().get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplyingJobSyncAdapterService.class);
        // the service's work runs on a worker thread, as the host runs it
        Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(s, "onHandleIntent", ClassParameter.from(Intent.class, intent)));
        worker.start();
        // Polls the worker thread's state; a sleeping worker is taken as being between tries.
        waitFor(() -> worker.getState() == Thread.State.TIMED_WAITING); // between tries of the first send
        queue("J3G7AB61XS0002");
        worker.join();
        assertArrayEquals(new int[] { 1, 0 }, tries());
    }

    /**
     * Signed out, the intent carries an application template as XML instead of a resume id. Its
     * "%s" JobDID is filled per applied row, so the server records J3G7AB61XS0016, the tapped row,
     * rather than the previous job's id. The application has no user, and the resume text arrives
     * as the file bytes. The assertions also require a mail sent to the template's email answer.
     */
    @Test
    public void anonymousQuickApplySendsStoredTemplateWithEachJob() {
        ListedJobModel job = new ListedJobModel();
        job.setDid("J3G7AB61XS0014");
        job.setTitle("Cashier");
        RequestApplicationModel t = new RequestApplicationModel();
        t.setJobDID("%s");
        t.setiPathID("ANABA");
        List<ResponseModel> answers = new ArrayList<>();
        for (String[] a : new String[][] { { "ApplicantName", "Bo Smith" }, { "ApplicantEmail", "bo@example.com" } }) {
            ResponseModel r = new ResponseModel();
            r.setQuestionID(a[0]);
            r.setResponseText(a[1]);
            answers.add(r);
        }
        t.setResponses(answers);
        ApplicationResumeModel text = new ApplicationResumeModel();
        text.setText("Till and stock experience");
        t.setResume(text);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuickApplyActivity.class)
                .putExtra("previousJob", job).putExtra("requestXML", t.toXML());
        applyAndLeave(intent, "Customer Service Representative");
        assertEquals(0, queued());
        synchronized (ApiServer.class) {
            assertEquals(1, ApiServer.APPLICATIONS.size());
            ApiServer.Application a = ApiServer.APPLICATIONS.get(0);
            assertEquals("J3G7AB61XS0016", a.did);
            assertEquals("ANABA", a.ipath);
            assertNull(a.user);
            // new String uses the platform default charset to turn the received bytes back into
            // text.
            assertEquals("Till and stock experience", new String(a.resumeFile));
        }
        assertNotNull(ApiServer.lastMail("bo@example.com"));
    }
}
