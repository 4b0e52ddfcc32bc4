/*
 * Robolectric tests of the applied-jobs screens: the list of applied jobs, one application's
 * details with links to the job, resume, cover letter, competition report and survey, and the
 * competition report's pie charts and lists. Data comes from QuickApplyTest's helpers, from
 * SavedJobLoader.recordAppliedJob, and from the competition reports the server answers for given
 * job ids. all walks a view tree to collect views of one class. layout forces a ListView to create
 * its rows, so the tests can find rows and charts by their text.
 */
package com.cyrerix.SugarDrone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrerix.SugarDrone.Activities.AppliedJobDetails;
import com.cyrerix.SugarDrone.Activities.AppliedJobs;
import com.cyrerix.SugarDrone.Activities.ApplySurvey;
import com.cyrerix.SugarDrone.Activities.CoverLetterView;
import com.cyrerix.SugarDrone.Activities.JobCompetition;
import com.cyrerix.SugarDrone.Activities.JobDetails;
import com.cyrerix.SugarDrone.Activities.QuickApplyActivity;
import com.cyrerix.SugarDrone.Activities.ResumeView;
import com.cyrerix.SugarDrone.Loaders.SavedJobLoader;
import com.cyrerix.SugarDrone.Models.CoverLetterModel;
import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.Models.RequestApplicationModel;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.GraphicalView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppliedJobsTest extends JobTestBase {


    /**
     * Depth-first collection: the root itself is added when it is an instance of c, then each
     * child of a ViewGroup is visited in order. The same list is filled and returned.
     */
    static <T extends View> List<T> all(View root, Class<T> c, List<T> out) {
        if (c.isInstance(root)) out.add(c.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), c, out);
        return out;
    }

    static ListView layout(ListView list) {
        // Measuring and then laying out into a 480 by 4000 pixel frame makes the ListView create
        // its row children, so getChildAt and text searches inside it find rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list;
    }

    @Test
    public void drawerListsQuickAppliedJobWithDate() {
        String resume = QuickApplyTest.userWithResume();
        QuickApplyActivity qa = start(QuickApplyActivity.class, QuickApplyTest.afterApply("J3G7AB61XS0001", "Warehouse Associate", resume));
        ListView rows = (ListView) qa.findViewById(android.R.id.list);
        // Waits until the adapter holds more than two rows before laying the list out, so the
        // Forklift Operator row exists.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 2);
        // Applying from the Forklift Operator row is the single application the applied-jobs list
        // must show.
        QuickApplyTest.row(layout(rows), "Forklift Operator").findViewById(R.id.jfl_button_apply).performClick();

        ListView drawer = (ListView) qa.findViewById(R.id.listview_drawer);
        // Drawer position 4 opens AppliedJobs, as the next assertion checks. The click passes no
        // view, only the position and id.
        drawer.performItemClick(null, 4, 4);
        Intent next = nextStartedActivity();
        assertEquals(AppliedJobs.class.getName(), next.getComponent().getClassName());
        AppliedJobs aj = start(AppliedJobs.class, next);
        ListView list = layout((ListView) aj.findViewById(android.R.id.list));
        assertEquals(1, list.getAdapter().getCount());
        // The expected date uses the platform's date format for today, matching the "Applied on"
        // text of a job applied to during this test.
        String today = android.text.format.DateFormat.getDateFormat(aj).format(new java.util.Date());
        assertNotNull(findText(list, "Forklift Operator"));
        assertNotNull(findText(list, "Applied on " + today));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent details = nextStartedActivity();
        AppliedJobDetails d = start(AppliedJobDetails.class, details);
        assertEquals("Forklift Operator", ((TextView) d.findViewById(R.id.ajd_job_title)).getText().toString());
        assertEquals("Warehouse CV", ((TextView) d.findViewById(R.id.ajd_resume_subtitle)).getText().toString());
        // The quick apply sent no cover letter, so the cover-letter row is hidden.
        assertEquals(View.GONE, d.findViewById(R.id.tableRowCoverLetterTitle).getVisibility());
    }

    /** An applied job as the signed-in apply leaves it: resume and cover letter sent. */
    static void recordRegisteredApply(String did, String title, String resume) {
        ListedJobModel job = new ListedJobModel();
        job.setDid(did);
        job.setTitle(title);
        job.setCompanyName("Northwind Logistics");
        job.setLocation("Chicago, IL");
        RequestApplicationModel app = new RequestApplicationModel();
        app.setExternalResumeId(resume);
        CoverLetterModel letter = new CoverLetterModel();
        letter.setContent("Dear hiring manager, I drive forklifts.");
        letter.setText("Dear hiring manager, I drive forklifts.");
        letter.setTitle("Warehouse letter");
        app.setCoverLetter(letter);
        // Stores the job as applied without going through a form, so the details screen has a
        // company, a resume and a titled cover letter to show.
        SavedJobLoader.recordAppliedJob(RuntimeEnvironment.getApplication(), job, app, "Lift and move", null, 0);
    }

    @Test
    public void appliedJobDetailsOpenJobResumeCoverLetterCompetitionSurvey() {
        String resume = QuickApplyTest.userWithResume();
        recordRegisteredApply("J3G7AB61XS0001", "Warehouse Associate", resume);
        AppliedJobs aj = start(AppliedJobs.class, new Intent(RuntimeEnvironment.getApplication(), AppliedJobs.class));
        ListView list = layout((ListView) aj.findViewById(android.R.id.list));
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppliedJobDetails d = start(AppliedJobDetails.class, nextStartedActivity());
        assertEquals("Northwind Logistics", ((TextView) d.findViewById(R.id.ajd_company)).getText().toString());
        // The resume subtitle shows the resume's title, found from the resume id recorded with the
        // application.
        assertEquals("Warehouse CV", ((TextView) d.findViewById(R.id.ajd_resume_subtitle)).getText().toString());
        assertEquals("Warehouse letter", ((TextView) d.findViewById(R.id.ajd_coverletter_subtitle)).getText().toString());

        // Each row of the details screen starts its own activity. The test taps them in turn and
        // reads the intent each tap started.
        d.findViewById(R.id.tableRowCoverLetterSubtitle).performClick();
        CoverLetterView cl = start(CoverLetterView.class, nextStartedActivity());
        assertEquals("Dear hiring manager, I drive forklifts.", ((TextView) cl.findViewById(R.id.cover_letter_text)).getText().toString());
        assertEquals("Warehouse letter", ((TextView) cl.findViewById(R.id.cover_letter_title)).getText().toString());

        d.findViewById(R.id.tableRowResumeTitle).performClick();
        Intent res = nextStartedActivity();
        assertEquals(ResumeView.class.getName(), res.getComponent().getClassName());
        ResumeView rv = start(ResumeView.class, res);
        assertNotNull(findText(rv.getWindow().getDecorView(), "Forklift certified"));

        d.findViewById(R.id.tableRowJobDetailsTitle).performClick();
        Intent job = nextStartedActivity();
        assertEquals(JobDetails.class.getName(), job.getComponent().getClassName());
        // The job details intent carries the job model under listedJobModel, and its did must be
        // the applied job's.
        assertEquals("J3G7AB61XS0001", ((com.cyrerix.SugarDrone.Models.JobModel) job.getParcelableExtra("listedJobModel")).getDid());

        d.findViewById(R.id.tableRowJobCompetitionTitle).performClick();
        Intent jc = nextStartedActivity();
        assertEquals(JobCompetition.class.getName(), jc.getComponent().getClassName());
        assertEquals("J3G7AB61XS0001", jc.getStringExtra("jobDid"));

        d.findViewById(R.id.tableRowApplySurveySubtitle).performClick();
        Intent survey = nextStartedActivity();
        assertEquals(ApplySurvey.class.getName(), survey.getComponent().getClassName());
        ApplySurvey sv = start(ApplySurvey.class, survey);
        // The survey question names the job the application was for.
        assertNotNull(findText(sv.getWindow().getDecorView(), "Have you heard back about Warehouse Associate?"));
    }

    static void tap(View v, float x, float y) {
        // Sends ACTION_DOWN and then ACTION_UP at the same point 50 ms apart. It then idles the
        // main looper so the resulting click is handled before the caller checks the screen.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void competitionDrawsPiesListsAndTotal() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JobCompetition.class).putExtra("jobDid", "J3G7AB61XS0001");
        JobCompetition jc = start(JobCompetition.class, intent);
        View root = jc.findViewById(R.id.jobCompetitionContainer);
        // Waits for the report to fill the container. For J3G7AB61XS0001 it has five children, two
        // of them pie charts, with 38 applications received.
        waitFor(() -> ((ViewGroup) root).getChildCount() > 0);
        assertEquals("Applications received", ((TextView) jc.findViewById(R.id.jobCompetitionTotalAppsReceivedText)).getText().toString());
        assertEquals("38", ((TextView) jc.findViewById(R.id.jobCompetitionTotalAppsReceivedNum)).getText().toString());
        List<GraphicalView> pies = all(root, GraphicalView.class, new ArrayList<>());
        assertEquals(2, pies.size());
        assertEquals(5, ((ViewGroup) root).getChildCount());
        assertNotNull(findText(root, "Years of experience"));
        assertNotNull(findText(root, "Field of study"));
        assertNotNull(findText(root, "Logistics"));
        assertNotNull(findText(root, "3 applicants"));

        // Pie 0 is the years-of-experience chart. Its height must be positive because the tap
        // point below is computed from the chart's size.
        GraphicalView years = pies.get(0);
        assertTrue(years.getHeight() > 0);
        // start angle 135: left of the centre lies in the first slice (14 of 38)
        tap(years, years.getWidth() / 2f - years.getHeight() / 8f, 30 + (years.getHeight() - 45) / 2f);
        // Tapping a slice shows its label with its share: 14 of 38 is about 36.8%, and the
        // asserted text shows 36%.
        assertNotNull(findText(root, "<1 year - 36%"));
    }

    static Intent competition(String did) {
        return new Intent(RuntimeEnvironment.getApplication(), JobCompetition.class).putExtra("jobDid", did);
    }

    @Test
    public void onlyExperienceAndDegreeBucketsArePiesAndNoReportShowsFailure() {
        // For J3G7AB61XS0006 the container holds exactly two children, both pie charts, and the
        // total is 21.
        JobCompetition nurse = start(JobCompetition.class, competition("J3G7AB61XS0006"));
        ViewGroup charts = (ViewGroup) nurse.findViewById(R.id.jobCompetitionContainer);
        waitFor(() -> charts.getChildCount() > 0);
        assertEquals(2, all(charts, GraphicalView.class, new ArrayList<>()).size());
        assertEquals(2, charts.getChildCount());
        assertEquals("21", ((TextView) nurse.findViewById(R.id.jobCompetitionTotalAppsReceivedNum)).getText().toString());

        // J3G7AB61XS0002 has no report: the failure view shows while the content and loading views
        // are hidden.
        JobCompetition none = start(JobCompetition.class, competition("J3G7AB61XS0002"));
        waitFor(() -> none.findViewById(R.id.jc_failure).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, none.findViewById(R.id.jc_content_container).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.jc_loading).getVisibility());
    }

    @Test
    public void failedReportShowsFailureAgainAfterRotationAndAnEmptyListBucketKeepsItsTitle() {
        // Once the failure shows, recreate rebuilds the activity as a rotation would. The new
        // instance must show the failure again rather than stay loading.
        ActivityController<JobCompetition> none = Robolectric.buildActivity(JobCompetition.class, competition("J3G7AB61XS0002")).setup();
        waitFor(() -> none.get().findViewById(R.id.jc_failure).getVisibility() == View.VISIBLE);
        none.recreate();
        waitFor(() -> true);
        assertEquals(View.VISIBLE, none.get().findViewById(R.id.jc_failure).getVisibility());

        // Forklift Operator's report has a school list with no entries.
        JobCompetition forklift = start(JobCompetition.class, competition("J3G7AB61XS0004"));
        ViewGroup charts = (ViewGroup) forklift.findViewById(R.id.jobCompetitionContainer);
        // A bucket whose list is empty still adds its part to the container with its title, so
        // "School" is found among the two children.
        waitFor(() -> charts.getChildCount() == 2);
        assertNotNull(findText(charts, "School"));
    }

    @Test
    public void reportArrivingBeforeFirstLayoutIsDrawnOnceAtFullSize() {
        // The activity is only created and started, so the report can arrive before any layout.
        // The rest of the lifecycle then runs, and the charts must be drawn once, five children in
        // all, each pie taller than 100 pixels.
        ActivityController<JobCompetition> c = Robolectric.buildActivity(JobCompetition.class, competition("J3G7AB61XS0001")).create().start();
        ViewGroup charts = (ViewGroup) c.get().findViewById(R.id.jobCompetitionContainer);
        TextView total = (TextView) c.get().findViewById(R.id.jobCompetitionTotalAppsReceivedNum);
        waitFor(() -> total.getText().toString().equals("38"));
        c.postCreate(null).resume().visible();
        waitFor(() -> true);
        assertEquals(5, charts.getChildCount());
        for (GraphicalView pie : all(charts, GraphicalView.class, new ArrayList<>())) assertTrue(pie.getHeight() > 100);
    }
}
