/*
 * Robolectric tests of applying to jobs. They cover the registered form a signed-in user fills,
 * the anonymous form, resumes from a device file, typed text or Dropbox, saved answers, the survey
 * after applying and the delayed after-apply notification. Each test opens a job's details with
 * detailsOf, taps Apply with tapApply, and drives the started form by finding question rows
 * through their label text. The application the ApiServer received is then read with
 * lastApplication. Several tests hold the ApiServer class lock around lifecycle steps so that a
 * load or send is still under way while the screen is paused, stopped or recreated.
 */
package com.cyrerix.SugarDrone;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import apiserver.ApiServer;

import com.cyrerix.SugarDrone.Activities.AnonymousApplyActivity;
import com.cyrerix.SugarDrone.Activities.AppliedJobDetails;
import com.cyrerix.SugarDrone.Activities.AppliedJobs;
import com.cyrerix.SugarDrone.Activities.ApplySurvey;
import com.cyrerix.SugarDrone.Activities.JobDetails;
import com.cyrerix.SugarDrone.Activities.QuickApplyActivity;
import com.cyrerix.SugarDrone.Activities.RecommendedJobs;
import com.cyrerix.SugarDrone.Components.FileChooser;
import com.cyrerix.SugarDrone.Loaders.ApplicationLoader;
import com.cyrerix.SugarDrone.Loaders.SavedJobLoader;
import com.cyrerix.SugarDrone.Notifiers.AppliedJobNotifier;
import com.cyrerix.SugarDrone.Models.ListedSavedJobModel;
import com.cyrerix.SugarDrone.Utils.AppPreferences;
import com.cyrerix.SugarDrone.Utils.DateConvert;
import com.dropbox.chooser.android.DbxChooser;
import com.cyrerix.SugarDrone.Activities.RegisteredApplyActivity;
import com.cyrerix.SugarDrone.Loaders.ListedJobLoader;
import com.cyrerix.SugarDrone.Loaders.ListedCoverLetterLoader;
import com.cyrerix.SugarDrone.Loaders.ListedResumeLoader;
import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ApplyTest extends JobTestBase {

    /** Each test is a fresh install: the process-wide DB helper and applied-job cache must not outlive a test. */

    /** Opens a job's details as the results list hands it on (the model the search loader built). */
    private static ActivityController<JobDetails> detailsOf(String did) {
        // The job model comes from ListedJobLoader.load for the single id, as the results list
        // would pass it. The wait ends once the details screen shows its button bar.
        ListedJobModel job = ListedJobLoader.load(List.of(did)).getJobResults().get(0);
        ActivityController<JobDetails> c = Robolectric.buildActivity(JobDetails.class, new Intent().putExtra("listedJobModel", job)).setup();
        waitFor(() -> c.get().findViewById(R.id.jd_buttons) != null && c.get().findViewById(R.id.jd_buttons).getVisibility() == View.VISIBLE);
        return c;
    }

    /** Taps Apply on the details screen and returns the activity it started. */
    private static Intent tapApply(Activity details) {
        // Drains the started-activity queue first, so the intent returned below is the one this
        // tap started.
        while (nextStartedActivity() != null) { }
        details.findViewById(R.id.jd_button_apply).performClick();
        waitFor(() -> true);
        return nextStartedActivity();
    }

    /** The input view of the question whose label is the given text. */
    private static View input(Activity a, String question) {
        // Finds the label by its text, climbs two parents to the question's row and returns the
        // row's second child, the input view.
        ViewGroup row = (ViewGroup) findText(a.findViewById(R.id.application_container), question).getParent().getParent();
        return row.getChildAt(1);
    }

    /** Whether the question's required-answer warning shows. */
    private static boolean warned(Activity a, String question) {
        View label = findText(a.findViewById(R.id.application_container), question);
        // The first child of the label's parent is the required-answer warning, and it is visible
        // only for a flagged question.
        return ((ViewGroup) label.getParent()).getChildAt(0).getVisibility() == View.VISIBLE;
    }

    private static void tap(View v) {
        // Only an ACTION_UP at 0,0 is dispatched. typeInDialog relies on this opening the
        // question's text-area dialog.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> true);
    }

    /** Opens the text-area dialog of a question, types the text and presses OK. */
    private static void typeInDialog(Activity a, String question, String text) {
        View field = input(a, question);
        // An input is either the EditText itself or a group whose first child is the EditText. A
        // null text keeps the dialog's existing text, so OK returns what the field already had.
        tap(field instanceof EditText ? field : ((ViewGroup) field).getChildAt(0));
        Dialog d = ShadowDialog.getLatestDialog();
        if (text != null) ((EditText) d.findViewById(R.id.ta_text)).setText(text);
        d.findViewById(R.id.ta_ok).performClick();
        waitFor(() -> true);
    }

    private static String addResumeAndLetter(String user) {
        // Seeds resume XR1 and cover letter CL1 for the user under the lock, syncs everything, and
        // waits until both appear locally. The id is returned so calls can be chained.
        synchronized (ApiServer.class) {
            ApiServer.Resume r = new ApiServer.Resume();
            r.id = "XR1"; r.user = user; r.title = "My CV"; r.text = "Ten years of loading trucks"; r.visibility = "Public";
            ApiServer.RESUMES.put(r.id, r);
            ApiServer.CoverLetter c = new ApiServer.CoverLetter();
            c.id = "CL1"; c.user = user; c.name = "Short letter"; c.text = "Dear hiring manager";
            ApiServer.COVER_LETTERS.add(c);
        }
        Utility.syncAll(RuntimeEnvironment.getApplication());
        waitFor(() -> ListedResumeLoader.select(RuntimeEnvironment.getApplication()).size() == 1
                && ListedCoverLetterLoader.select(RuntimeEnvironment.getApplication()).size() == 1);
        return user;
    }

    private static ApiServer.Application lastApplication() {
        // Reads the newest application under the lock, or null when the server has received none.
        synchronized (ApiServer.class) {
            return ApiServer.APPLICATIONS.isEmpty() ? null : ApiServer.APPLICATIONS.get(ApiServer.APPLICATIONS.size() - 1);
        }
    }

    @Test
    public void registeredApplyWithScreenerCoverLetterAndRequiredChecks() {
        // The stored user's external id is what owns the seeded resume and letter on the server.
        String user = addResumeAndLetter(signIn("ada@example.com", "Secret123").getExternalId());
        ActivityController<JobDetails> details = detailsOf("J3G7AB61XS0011");
        Intent intent = tapApply(details.get());
        assertEquals(RegisteredApplyActivity.class.getName(), intent.getComponent().getClassName());
        RegisteredApplyActivity form = start(RegisteredApplyActivity.class, intent);
        waitFor(() -> form.findViewById(R.id.application_container).getVisibility() == View.VISIBLE);
        // Question types map to widgets: the yes/no question is a ToggleButton, while resume and
        // gender are spinners preset to the synced resume and a "Please select" placeholder.
        assertTrue(input(form, "Are you legally authorized to work in this country?") instanceof ToggleButton);
        assertEquals("My CV", ((Spinner) input(form, "Resume")).getSelectedItem());
        assertEquals("Please select", ((Spinner) input(form, "Gender")).getSelectedItem());

        // Required phone, postal code and screener story are empty: they are flagged.
        Button apply = (Button) form.findViewById(R.id.application_button_apply);
        // Applying with required answers missing first asks through the incomplete-application
        // dialog and flags each missing required question. Optional or prefilled questions stay
        // unflagged.
        apply.performClick();
        AlertDialog incomplete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(form.getString(R.string.application_incomplete), shadowOf(incomplete).getMessage());
        assertTrue(warned(form, "Phone") && warned(form, "Postal code") && warned(form, "Describe a time you resolved a customer complaint."));
        assertFalse(warned(form, "City") || warned(form, "Resume") || warned(form, "Gender"));
        // "No" submits anyway; the server's Incomplete answer is shown and the button comes back.
        incomplete.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> apply.isEnabled());
        assertEquals(form.getString(R.string.jd_apply_incomplete), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The server's Incomplete answer records no application, and the form stays open for
        // corrections.
        assertNull(lastApplication());

        ((EditText) input(form, "Phone")).setText("312-555-0100");
        ((EditText) input(form, "Postal code")).setText("60601");
        ((EditText) input(form, "Years of related experience")).setText("4");
        ((EditText) input(form, "State")).setText("Illinois");
        // The State field turns "Illinois" into "Il", and "Il" is also the value later sent as
        // ApplicantState.
        assertEquals("Il", ((EditText) input(form, "State")).getText().toString());
        input(form, "When can you start?").performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0, so 2030, 0, 15 is 15 January 2030. It is sent in
        // DateConvert's short form.
        picker.updateDate(2030, 0, 15);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        typeInDialog(form, "Describe a time you resolved a customer complaint.", "I listened and refunded.");
        ((ToggleButton) input(form, "Do you hold a valid driver's license?")).setChecked(true);
        ((Spinner) input(form, "Which shift do you prefer?")).setSelection(2);
        ((Spinner) input(form, "Gender")).setSelection(1);
        // With null text the dialog keeps its own text, and OK fills the field with the synced
        // letter's title "Short letter".
        typeInDialog(form, "Cover letter", null);
        assertEquals("Short letter", ((EditText) input(form, "Cover letter")).getText().toString());
        apply.performClick();
        // The form finishes once the server holds the application; the assertions below check what
        // the registered form sent.
        waitFor(() -> lastApplication() != null && form.isFinishing());
        ApiServer.Application a = lastApplication();
        assertEquals("ANRA", a.ipath);
        assertEquals(user, a.user);
        assertEquals("XR1", a.resume);
        assertEquals("312-555-0100", a.responses.get("ApplicantPhone"));
        // Selections are sent as answer codes: shift index 2 as JQ-Shift-N, the untouched
        // authorization toggle as JQ-Auth-N, the checked license toggle as SQ-License-Y, and
        // gender index 1 as EEO-Gender-F.
        assertEquals("JQ-Shift-N", a.responses.get("JQ-Shift"));
        assertEquals("JQ-Auth-N", a.responses.get("JQ-Auth"));
        assertEquals("SQ-License-Y", a.responses.get("SQ-License"));
        assertEquals("I listened and refunded.", a.responses.get("SQ-Story"));
        assertEquals(DateConvert.ToShortString(new GregorianCalendar(2030, 0, 15).getTime()), a.responses.get("JQ-Start"));
        assertEquals("Il", a.responses.get("ApplicantState"));
        assertEquals("EEO-Gender-F", a.responses.get("EEO-Gender"));
        assertFalse(a.responses.containsKey("EEO-Race"));
        synchronized (ApiServer.class) {
            // CL1 was added first, so the entry after it is the cover letter the apply stored on
            // the server, carrying CL1's text.
            assertEquals("Dear hiring manager", ApiServer.COVER_LETTERS.get(1).text);
        }
        assertEquals(QuickApplyActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // Pausing and resuming the details screen makes it show the job as applied, with the
        // reapply label on its button.
        details.pause().resume();
        assertEquals(form.getString(R.string.jd_button_reapply), ((Button) details.get().findViewById(R.id.jd_button_apply)).getText().toString());
    }

    /** A signed-in user with a synced resume applies to a job without screener through the registered form. */
    private static void applySignedIn(String did) {
        // Applies with the registered form's preset answers and waits for the form to finish. It
        // then destroys the details screen so it does not remain behind for the next apply.
        ActivityController<JobDetails> details = detailsOf(did);
        RegisteredApplyActivity form = start(RegisteredApplyActivity.class, tapApply(details.get()));
        waitFor(() -> form.findViewById(R.id.application_container).getVisibility() == View.VISIBLE);
        form.findViewById(R.id.application_button_apply).performClick();
        waitFor(() -> form.isFinishing());
        details.pause().stop().destroy();
    }

    /** The anonymous form of a job reached from its details. */
    private static AnonymousApplyActivity anonymousForm(String did) {
        Intent intent = tapApply(detailsOf(did).get());
        assertEquals(AnonymousApplyActivity.class.getName(), intent.getComponent().getClassName());
        AnonymousApplyActivity form = start(AnonymousApplyActivity.class, intent);
        // Returns once either the form or the message for a job without online application is
        // visible.
        waitFor(() -> form.findViewById(R.id.application_container).getVisibility() == View.VISIBLE
                || form.findViewById(R.id.ay_not_accept).getVisibility() == View.VISIBLE);
        return form;
    }

    private static void type(Activity a, String question, String text) {
        ((EditText) input(a, question)).setText(text);
    }

    private static File deviceFile(String name, String content) throws Exception {
        // Writes the text as UTF-8 into the external storage folder, creating the folder when
        // needed.
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void anonymousApplyWithDeviceFileResume() throws Exception {
        File cv = deviceFile("cv.txt", "Forklift certified");
        AnonymousApplyActivity form = anonymousForm("J3G7AB61XS0007");
        type(form, "Name", "Bob Stone");
        type(form, "Email", "bob@example.com");
        type(form, "Phone", "212-555-0199");
        type(form, "Postal code", "11201");
        // The archive button opens the device file chooser; on a device its root /sdcard/ is the
        // external storage folder, here the host's external storage folder stands in for it.
        ((ViewGroup) input(form, "Resume")).getChildAt(1).performClick();
        FileChooser chooser = (FileChooser) ShadowDialog.getLatestDialog();
        // The chooser is pointed at the folder holding cv.txt and shown again. populateItems
        // builds its rows so the click at cv.txt's position can be performed.
        chooser.setBaseFile(cv.getParentFile());
        chooser.show();
        ListView files = (ListView) chooser.findViewById(R.id.fc_files);
        shadowOf(files).populateItems();
        int pos = -1;
        // Finds the adapter position whose item equals the file; it stays -1 if the file is not
        // listed.
        for (int i = 0; i < files.getAdapter().getCount(); i++) if (cv.equals(files.getAdapter().getItem(i))) pos = i;
        files.performItemClick(files.getChildAt(pos), pos, pos);
        chooser.findViewById(R.id.fc_select).performClick();
        // Selecting fills the resume input's text field, its child 0, with the file name.
        assertEquals("cv.txt", ((EditText) ((ViewGroup) input(form, "Resume")).getChildAt(0)).getText().toString());

        form.findViewById(R.id.application_button_apply).performClick();
        waitFor(() -> form.isFinishing());
        ApiServer.Application a = lastApplication();
        // The anonymous apply has no user and sends the file name as the resume with the file's
        // bytes as content. It marks the job applied locally before opening quick apply.
        assertEquals("ANAA", a.ipath);
        assertNull(a.user);
        assertEquals("cv.txt", a.resume);
        assertEquals("Forklift certified", new String(a.resumeFile, StandardCharsets.UTF_8));
        assertEquals("Bob Stone", a.responses.get("ApplicantName"));
        assertEquals("JQ-Shift-D", a.responses.get("JQ-Shift"));
        assertTrue(SavedJobLoader.select(form, "J3G7AB61XS0007").getIsApplied());
        Intent quick = nextStartedActivity();
        assertEquals(QuickApplyActivity.class.getName(), quick.getComponent().getClassName());
        // The request XML handed on to quick apply must contain ANABA.
        assertTrue(quick.getStringExtra("requestXML").contains("ANABA"));
    }

    /** Cashier's anonymous form as JobDetails sends it; holding the server's lock keeps its loads running. */
    private static ActivityController<AnonymousApplyActivity> cashierForm(boolean withBlankApplication) {
        Intent intent = tapApply(detailsOf("J3G7AB61XS0014").get());
        // JobDetails hands on the blank application only when it arrived before the tap.
        intent.removeExtra("blankApplication");
        // A fresh blank application from ApplicationLoader is attached only when asked; otherwise
        // the form starts without one.
        if (withBlankApplication) intent.putExtra("blankApplication", ApplicationLoader.getBlankApplication("J3G7AB61XS0014"));
        return Robolectric.buildActivity(AnonymousApplyActivity.class, intent);
    }

    private static void fillCashierForm(Activity form) {
        // Fills name, email and a typed resume on the cashier form before applying.
        type(form, "Name", "Bo Smith");
        type(form, "Email", "bo@example.com");
        typeInDialog(form, "Resume", "Till and stock experience");
    }

    @Test
    public void anonymousFormLoadsAgainAfterLeavingWhileLoading() {
        ActivityController<AnonymousApplyActivity> c = cashierForm(false);
        // The blank application arrives only once the user has left briefly and come back.
        synchronized (ApiServer.class) {
            // Setup and a pause and resume happen while the lock is held, so the load started on
            // create is still waiting when the screen leaves and returns. Once the lock is
            // released, the form must still become visible.
            c.setup();
            c.pause().resume();
        }
        waitFor(() -> c.get().findViewById(R.id.application_container).getVisibility() == View.VISIBLE);

        // Turned while the recommendations load: the turned screen loads them, and quick apply gets them.
        ActivityController<AnonymousApplyActivity> turned = cashierForm(true);
        synchronized (ApiServer.class) {
            // Recreating under the lock replaces the activity while the recommendations load. The
            // new instance's apply must still pass listedJobModels on to quick apply.
            turned.setup();
            turned.recreate();
        }
        AnonymousApplyActivity form = turned.get();
        fillCashierForm(form);
        form.findViewById(R.id.application_button_apply).performClick();
        waitFor(() -> form.isFinishing());
        Intent quick = nextStartedActivity();
        assertEquals(QuickApplyActivity.class.getName(), quick.getComponent().getClassName());
        assertTrue(quick.hasExtra("listedJobModels"));
    }

    @Test
    public void anonymousApplySentWhileTheUserLeftIsRecorded() {
        ActivityController<AnonymousApplyActivity> c = cashierForm(true).setup();
        AnonymousApplyActivity form = c.get();
        waitFor(() -> form.findViewById(R.id.application_container).getVisibility() == View.VISIBLE);
        fillCashierForm(form);
        // The user leaves while the application is being sent.
        synchronized (ApiServer.class) {
            form.findViewById(R.id.application_button_apply).performClick();
            c.pause().stop();
        }
        // Once the lock is released, the send completes with the screen stopped. The job must
        // still be saved as applied, the server must hold an ANAA application, and quick apply
        // must start.
        waitFor(() -> SavedJobLoader.select(form, "J3G7AB61XS0014") != null);
        assertTrue(SavedJobLoader.select(form, "J3G7AB61XS0014").getIsApplied());
        assertEquals("ANAA", lastApplication().ipath);
        assertEquals(QuickApplyActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registeredFormLoadsAgainAfterLeavingWhileLoading() {
        addResumeAndLetter(signIn("ada@example.com", "Secret123").getExternalId());
        Intent intent = tapApply(detailsOf("J3G7AB61XS0011").get());
        intent.removeExtra("blankApplication");
        // Without the blankApplication extra the form loads the blank application itself. Setup,
        // stop and restart under the lock make it arrive only after the screen returns.
        ActivityController<RegisteredApplyActivity> c = Robolectric.buildActivity(RegisteredApplyActivity.class, intent);
        // The blank application arrives only once the user has left and come back.
        synchronized (ApiServer.class) {
            c.setup();
            c.pause().stop();
            c.restart().resume();
        }
        waitFor(() -> c.get().findViewById(R.id.application_container).getVisibility() == View.VISIBLE);
        assertNotNull(findText(c.get().findViewById(R.id.application_container), "Describe a time you resolved a customer complaint."));
    }

    @Test
    public void jobWithoutOnlineApplicationShowsMessage() {
        AnonymousApplyActivity form = anonymousForm("J3G7AB61XS0013");
        // J3G7AB61XS0013 takes no online application: its message shows and the form container
        // stays hidden.
        assertEquals(View.VISIBLE, form.findViewById(R.id.ay_not_accept).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.application_container).getVisibility());
    }

    @Test
    public void savedAnswersFillTheNextFormWhileThePreferenceIsOn() {
        AnonymousApplyActivity form = anonymousForm("J3G7AB61XS0007");
        type(form, "Name", "Bob Stone");
        type(form, "Email", "bob@example.com");
        type(form, "Phone", "212-555-0199");
        type(form, "Postal code", "11201");
        ((Spinner) input(form, "Which shift do you prefer?")).setSelection(1);
        // Shift index 1 is the answer the next form shows as "Evening". The resume is typed in its
        // dialog rather than picked from a file.
        typeInDialog(form, "Resume", "Ten years of retail");
        form.findViewById(R.id.application_button_apply).performClick();
        waitFor(() -> form.isFinishing());
        ApiServer.Application a = lastApplication();
        // A typed resume is sent under the name "Resume" with the typed text as its bytes.
        assertEquals("Resume", a.resume);
        assertEquals("Ten years of retail", new String(a.resumeFile, StandardCharsets.UTF_8));

        // With saving answers on, the next job's anonymous form starts with the name, phone and
        // shift given before.
        AnonymousApplyActivity next = anonymousForm("J3G7AB61XS0012");
        assertEquals("Bob Stone", ((EditText) input(next, "Name")).getText().toString());
        assertEquals("212-555-0199", ((EditText) input(next, "Phone")).getText().toString());
        assertEquals("Evening", ((Spinner) input(next, "Which shift do you prefer?")).getSelectedItem());

        // After the preference is turned off, a further form starts with an empty name and the
        // default shift "Day".
        AppPreferences.setShouldSaveApplicationAnswers(next, false);
        AnonymousApplyActivity off = anonymousForm("J3G7AB61XS0004");
        assertEquals("", ((EditText) input(off, "Name")).getText().toString());
        assertEquals("Day", ((Spinner) input(off, "Which shift do you prefer?")).getSelectedItem());
    }

    @Test
    public void dropboxResumeIsCheckedAndSent() throws Exception {
        // Two device files are created, "getting started.pdf" and "resume.pdf", so one pick can be
        // rejected and the other accepted.
        File bad = deviceFile("getting started.pdf", "welcome"), good = deviceFile("resume.pdf", "%PDF-1.4 cv");
        AnonymousApplyActivity form = anonymousForm("J3G7AB61XS0001");
        type(form, "Name", "Bob Stone");
        type(form, "Email", "bob@example.com");
        // The resume input's children are the text field (0), the archive button (1) and the
        // Dropbox button (2).
        View dropbox = ((ViewGroup) input(form, "Resume")).getChildAt(2);
        EditText field = (EditText) ((ViewGroup) input(form, "Resume")).getChildAt(0);

        dropbox.performClick();
        Intent chooser = nextStartedActivity();
        assertEquals(DbxChooser.ACTION_CHOOSE, chooser.getAction());
        // The chooser reply is faked with the file's Uri and its size extra. "getting started.pdf"
        // is refused with the add_resume_selected_getting_started message and leaves the field
        // empty.
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bad)).putExtra("size", bad.length()));
        waitFor(() -> true);
        assertEquals(form.getString(R.string.add_resume_selected_getting_started), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("", field.getText().toString());

        dropbox.performClick();
        chooser = nextStartedActivity();
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(good)).putExtra("size", good.length()));
        waitFor(() -> true);
        assertEquals("resume.pdf", field.getText().toString());
        form.findViewById(R.id.application_button_apply).performClick();
        waitFor(() -> form.isFinishing());
        assertEquals("resume.pdf", lastApplication().resume);
        assertEquals("%PDF-1.4 cv", new String(lastApplication().resumeFile, StandardCharsets.UTF_8));
    }

    @Test
    public void applySurveyStoresAnswerThenOpensRecommendedJobs() {
        addResumeAndLetter(signIn("ada@example.com", "Secret123").getExternalId());
        // Applying to J3G7AB61XS0001 leaves exactly one row in the applied list.
        applySignedIn("J3G7AB61XS0001");
        AppliedJobs list = start(AppliedJobs.class, new Intent());
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        // populateItems creates the row children before the tap, and the queue is drained so the
        // next intent comes from this tap.
        shadowOf(rows).populateItems();
        while (nextStartedActivity() != null) { }
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        AppliedJobDetails detailsScreen = start(AppliedJobDetails.class, nextStartedActivity());
        detailsScreen.findViewById(R.id.tableRowApplySurveyTitle).performClick();
        ApplySurvey survey = start(ApplySurvey.class, nextStartedActivity());
        assertEquals("Have you heard back about Warehouse Associate?", ((TextView) survey.findViewById(R.id.as_survey_text)).getText().toString());
        ((Spinner) survey.findViewById(R.id.as_survey_spinner)).setSelection(4);
        // Answer index 4 is stored with the saved job, and the recommended jobs screen is opened
        // with both fromSurvey and positiveSurvey set.
        survey.findViewById(R.id.as_button_submit).performClick();
        waitFor(() -> true);
        assertEquals(4, SavedJobLoader.select(survey, "J3G7AB61XS0001").getSurveyAnswer());
        Intent recommended = nextStartedActivity();
        assertEquals(RecommendedJobs.class.getName(), recommended.getComponent().getClassName());
        assertTrue(recommended.getBooleanExtra("fromSurvey", false) && recommended.getBooleanExtra("positiveSurvey", false));
    }

    @Test
    public void afterApplyNotificationIsScheduledAndItsIdStoredWithTheJob() {
        addResumeAndLetter(signIn("ada@example.com", "Secret123").getExternalId());
        Context app = RuntimeEnvironment.getApplication();
        // While opted out, the applied job's notification id stays 0 and no alarm is scheduled.
        AppPreferences.setUserIsOptedInToAfterApplyNotifications(app, false);
        applySignedIn("J3G7AB61XS0002");
        assertEquals(0, SavedJobLoader.select(app, "J3G7AB61XS0002").getNotificationID());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertNull(alarms.getNextScheduledAlarm());

        AppPreferences.setUserIsOptedInToAfterApplyNotifications(app, true);
        applySignedIn("J3G7AB61XS0001");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // While opted in, the alarm fires more than 47 hours ahead, 47 × 3600 × 1000 = 169,200,000
        // ms after now. Its intent carries the notification id stored with the job.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 47 * 3600 * 1000L);
        Intent fire = shadowOf(alarm.operation).getSavedIntent();
        int id = fire.getIntExtra("notificationID", 0);
        assertTrue(id > 0);
        assertEquals(id, SavedJobLoader.select(app, "J3G7AB61XS0001").getNotificationID());
        // A second apply while that notification is pending joins it.
        applySignedIn("J3G7AB61XS0003");
        assertEquals(id, SavedJobLoader.select(app, "J3G7AB61XS0003").getNotificationID());

        // Delivering the alarm's intent posts the notification under that id. Its content intent
        // opens AppliedJobs with both jobs, and the first job's stored id is reset to 0.
        new AppliedJobNotifier().onReceive(app, fire);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppliedJobs.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getParcelableArrayListExtra("listedJobModels").size());
        assertEquals(0, SavedJobLoader.select(app, "J3G7AB61XS0001").getNotificationID());
    }

    @Test
    public void resumeSpinnerFollowsResumeSyncAndTypedCoverLetterIsSent() {
        String user = addResumeAndLetter(signIn("ada@example.com", "Secret123").getExternalId());
        RegisteredApplyActivity form = start(RegisteredApplyActivity.class, tapApply(detailsOf("J3G7AB61XS0001").get()));
        waitFor(() -> form.findViewById(R.id.application_container).getVisibility() == View.VISIBLE);
        Spinner resumes = (Spinner) input(form, "Resume");
        // The form starts with one synced resume. After XR2 is added on the server and resumes
        // sync again, the open form's spinner grows to two without reopening.
        assertEquals(1, resumes.getCount());
        synchronized (ApiServer.class) {
            ApiServer.Resume r = new ApiServer.Resume();
            r.id = "XR2"; r.user = user; r.title = "Driver CV"; r.text = "CDL A"; r.visibility = "Public";
            ApiServer.RESUMES.put(r.id, r);
        }
        Utility.syncResumes(form);
        waitFor(() -> resumes.getCount() == 2);
        // Selects Driver CV by its title, wherever the sync placed it.
        for (int i = 0; i < 2; i++) if ("Driver CV".equals(resumes.getItemAtPosition(i))) resumes.setSelection(i);
        // Typing over the picked letter sends the typed text instead.
        typeInDialog(form, "Cover letter", "I would love to drive for you.");
        form.findViewById(R.id.application_button_apply).performClick();
        waitFor(() -> form.isFinishing());
        assertEquals("XR2", lastApplication().resume);
        // The saved job keeps the chosen resume's title and the typed letter text, and the
        // server's second cover letter holds the typed text as well.
        ListedSavedJobModel applied = SavedJobLoader.select(form, "J3G7AB61XS0001");
        assertEquals("Driver CV", applied.getResumeTitle());
        assertEquals("I would love to drive for you.", applied.getCoverLetterText());
        synchronized (ApiServer.class) {
            assertEquals("I would love to drive for you.", ApiServer.COVER_LETTERS.get(1).text);
        }
    }

    @Test
    public void keyTypedOnCoverLetterFieldStaysInItsDialog() {
        addResumeAndLetter(signIn("ada@example.com", "Secret123").getExternalId());
        RegisteredApplyActivity form = start(RegisteredApplyActivity.class, tapApply(detailsOf("J3G7AB61XS0001").get()));
        waitFor(() -> form.findViewById(R.id.application_container).getVisibility() == View.VISIBLE);
        // A key pressed on the cover-letter field opens the text-area dialog, and the typed letter
        // lands there. OK copies "I" back to the field.
        input(form, "Cover letter").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I));
        waitFor(() -> true);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("I", ((EditText) d.findViewById(R.id.ta_text)).getText().toString());
        d.findViewById(R.id.ta_ok).performClick();
        assertEquals("I", ((EditText) input(form, "Cover letter")).getText().toString());
    }

    @Test
    public void serverErrorKeepsTheFormAndTheJobUnapplied() {
        addResumeAndLetter(signIn("ada@example.com", "Secret123").getExternalId());
        // The server fails this apply: the failure alert shows, the button is enabled again and
        // the form stays open. Neither the server nor the local saved jobs record the job.
        RegisteredApplyActivity form = start(RegisteredApplyActivity.class, tapApply(detailsOf("J3G7AB61XS0013").get()));
        waitFor(() -> form.findViewById(R.id.application_container).getVisibility() == View.VISIBLE);
        Button apply = (Button) form.findViewById(R.id.application_button_apply);
        apply.performClick();
        waitFor(() -> apply.isEnabled());
        assertEquals(form.getString(R.string.jd_apply_failure), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(form.isFinishing());
        assertNull(lastApplication());
        assertNull(SavedJobLoader.select(form, "J3G7AB61XS0013"));
    }
}
