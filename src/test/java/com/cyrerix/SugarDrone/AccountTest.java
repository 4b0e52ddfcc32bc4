/*
 * Robolectric tests of the account flows: signing in by email or Facebook, signing up, resetting
 * and changing the password, signing out, and the user content provider. Each test drives the
 * app's screens against the in-process ApiServer. Tests reach the sign-in screen from the
 * launcher's drawer, type into fields by id, and wait for toasts, alerts or stored rows.
 * Server-side results are read from ApiServer's static maps while holding the ApiServer class
 * lock. clearLocalData runs before each test so no Facebook session or local rows carry over, and
 * the drawer's first row ("Sign in" or "Sign out") serves as the visible sign-in state.
 */
package com.cyrerix.SugarDrone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import apiserver.ApiServer;

import com.cyrerix.SugarDrone.Activities.AddResume;
import com.cyrerix.SugarDrone.Activities.ChangePassword;
import com.cyrerix.SugarDrone.Activities.JobResults;
import com.cyrerix.SugarDrone.Activities.Preferences;
import com.cyrerix.SugarDrone.Activities.SignIn;
import com.cyrerix.SugarDrone.Loaders.ListedResumeLoader;
import com.cyrerix.SugarDrone.Loaders.ListedJobLoader;
import com.cyrerix.SugarDrone.Loaders.SavedJobLoader;
import com.cyrerix.SugarDrone.Loaders.SearchCriteriaLoader;
import com.cyrerix.SugarDrone.Loaders.UserLoader;
import com.cyrerix.SugarDrone.Models.ListedResumeModel;
import com.cyrerix.SugarDrone.Models.ListedSavedJobModel;
import com.cyrerix.SugarDrone.Models.SearchCriteriaModel;
import com.cyrerix.SugarDrone.Utils.AppPreferences;

import android.location.Address;
import android.location.Geocoder;

import com.facebook.Session;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends JobTestBase {



    /**
     * Reads the title of the drawer's first row by asking the adapter to build a fresh row view
     * with no convert view, rather than reading a laid-out child, so it works before the ListView
     * has been laid out. The tests expect "Sign in" here when no user is stored and "Sign out"
     * after a sign-in.
     */
    private static String drawerRow0(Activity a) {
        ListView drawer = (ListView) a.findViewById(R.id.listview_drawer);
        return ((TextView) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.menu_list_row_title)).getText().toString();
    }

    /**
     * Clicks drawer position 0 with id 0, passing a freshly built row view because the list may
     * have no laid-out children yet.
     */
    private static void tapDrawerRow0(Activity a) {
        ListView drawer = (ListView) a.findViewById(R.id.listview_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
    }

    /** The drawer's "Sign in" row from the launcher, handed on as the host would. */
    private static SignIn openSignIn() {
        JobResults home = home();
        // Guards the precondition that nobody is signed in; with a stored user, row 0 reads "Sign
        // out" and the tap would open the sign-out dialog instead of SignIn.
        assertEquals("Sign in", drawerRow0(home));
        tapDrawerRow0(home);
        Intent intent = nextStartedActivity();
        assertEquals(SignIn.class.getName(), intent.getComponent().getClassName());
        // Starting SignIn with the exact intent the drawer sent keeps whatever extras the drawer
        // put on it.
        return start(SignIn.class, intent);
    }

    /**
     * Replaces the field's text outright; the id must name an EditText in that activity's layout,
     * or the cast throws.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @org.junit.Before
    public void clearLocalData() {
        // Clearing the process-wide Facebook session and all six local tables gives each test a
        // signed-out start.
        Session.setActiveSession(null);
        for (String table : new String[] { "user", "savedJob", "viewedJob", "searchCriteria", "resume", "coverLetter" }) {
            String authority = Character.toUpperCase(table.charAt(0)) + table.substring(1);
            app().getContentResolver().delete(Uri.parse("content://com.cyrerix.SugarDrone." + authority + "/" + table + "/"), null, null);
        }
    }

    @Test
    public void signInWithEmailStoresUserSyncsAndReturnsToResults() {
        String id = ApiServer.addUser("ada@example.com", "Secret123", "Ada", "Lovelace", "US");
        // The server resume is added before sign-in, so the sync that follows sign-in has one
        // resume to fetch; the test waits on that count later.
        synchronized (ApiServer.class) {
            ApiServer.Resume r = new ApiServer.Resume();
            r.id = "R1"; r.user = id; r.title = "My resume"; r.text = "text"; r.visibility = "Public";
            ApiServer.RESUMES.put(r.id, r);
        }
        SignIn signIn = openSignIn();
        type(signIn, R.id.si_email, "ada@example.com");
        type(signIn, R.id.si_password, "Secret123");
        signIn.findViewById(R.id.si_submit).performClick();
        // Success is first observed through the toast, and only then are the stored user and the
        // next started activity checked.
        waitFor(() -> ShadowToast.showedToast("You are signed in."));
        assertEquals("ada@example.com", UserLoader.select(app()).getEmail());
        Intent next = nextStartedActivity();
        assertEquals(JobResults.class.getName(), next.getComponent().getClassName());
        // One listed resume locally means the post-sign-in sync brought R1 down from the server.
        waitFor(() -> ListedResumeLoader.select(app()).size() == 1);
        assertEquals("Sign out", drawerRow0(start(JobResults.class, next)));
    }

    /**
     * Linear scan of the server's users by email that returns null when nothing matches, which the
     * sign-up error test relies on. Callers wrap it in the ApiServer class lock.
     */
    private static ApiServer.User serverUser(String email) {
        for (ApiServer.User u : ApiServer.USERS.values()) if (u.email.equals(email)) return u;
        return null;
    }

    private static void waitForAlert(String message) {
        // Polls until the alert currently shown carries exactly this message.
        waitFor(() -> message.equals(alertMessage()));
    }

    private static void signInWith(Activity a, String email, String password) {
        type(a, R.id.si_email, email);
        type(a, R.id.si_password, password);
        a.findViewById(R.id.si_submit).performClick();
    }

    @Test
    public void signInErrorsGiveTheCodesMessages() {
        ApiServer.addUser("ada@example.com", "Secret123", "Ada", "Lovelace", "US");
        SignIn signIn = openSignIn();
        // The three attempts reuse one SignIn screen: a wrong password, an unknown email, then
        // empty fields. Each gets its own alert, and no user row may be stored after any of them.
        signInWith(signIn, "ada@example.com", "Wrong123");
        waitForAlert("The password is incorrect.");
        signInWith(signIn, "nobody@example.com", "Secret123");
        waitForAlert("No account exists for this email.");
        signInWith(signIn, "", "");
        waitForAlert("Please enter your email and password.");
        assertNull(UserLoader.select(app()));
    }

    @Test
    public void facebookLoginSignsInThroughSocialLogin() {
        tapDrawerRow0(home());
        // Built through a controller rather than start() so the test can pause, stop and restart
        // SignIn around the Facebook reply.
        ActivityController<SignIn> c = Robolectric.buildActivity(SignIn.class, nextStartedActivity()).setup();
        SignIn signIn = c.get();
        signIn.findViewById(R.id.facebookAuthButton).performClick();
        // The button starts the Facebook login for a result; peeking leaves it queued and gives
        // the intent whose result is delivered below.
        Intent login = shadowOf(signIn).peekNextStartedActivityForResult().intent;
        assertEquals("com.facebook.LOGIN", login.getAction());
        // the Facebook screen covers the sign-in screen until it replies
        c.pause().stop();
        // The faked reply carries only an access token. Once SignIn resumes, the app signs in with
        // it, and the server user must end up holding that token.
        shadowOf(signIn).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token-1"));
        c.restart().resume();
        waitFor(() -> ShadowToast.showedToast("You are signed in."));
        String email = UserLoader.select(app()).getEmail();
        synchronized (ApiServer.class) {
            assertEquals("fb-token-1", serverUser(email).facebookToken);
        }
        assertEquals(JobResults.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    private static void openRegisterTab(Activity a) {
        // Finds the visible "Register" label and climbs its parents until the TabHost that owns
        // it, then switches to the tab tagged "register".
        View v = findText(a.getWindow().getDecorView(), "Register");
        while (!(v instanceof TabHost)) v = (View) v.getParent();
        TabHost tabs = (TabHost) v;
        tabs.setCurrentTabByTag("register");
        waitFor(() -> true);

    }

    private static void register(Activity a, String email, String password, String first) {
        // Fills the sign-up fields. The last name "Hopper" and postal code "60601" are fixed, so
        // callers vary only the email, password and first name.
        type(a, R.id.su_email, email);
        type(a, R.id.su_password, password);
        type(a, R.id.su_first_name, first);
        type(a, R.id.su_last_name, "Hopper");
        type(a, R.id.su_zip, "60601");
        a.findViewById(R.id.su_submit).performClick();
    }

    /** The device's geocoder: every postal code is in Chicago, IL. */
    @Implements(Geocoder.class)
    public static class ChicagoGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            Address place = new Address(Locale.US);
            place.setLocality("Chicago");
            place.setAdminArea("IL");
            return Collections.singletonList(place);
        }
    }

    @Test
    @Config(shadows = ChicagoGeocoder.class)
    public void signUpCreatesAccountAndSignsIn() {
        SignIn signIn = openSignIn();
        openRegisterTab(signIn);
        register(signIn, "grace@example.com", "Secret123", "Grace");
        waitFor(() -> ShadowToast.showedToast("Your account was created."));
        synchronized (ApiServer.class) {
            // The server user's city and state come from geocoding the postal code, so with
            // ChicagoGeocoder the joined fields read "Grace Chicago IL".
            assertEquals("Grace Chicago IL", serverUser("grace@example.com").first + " " + serverUser("grace@example.com").city + " " + serverUser("grace@example.com").state);
        }
        assertEquals("grace@example.com", UserLoader.select(app()).getEmail());
        Intent next = nextStartedActivity();
        // A new account is sent on to AddResume with the isFromSignUp extra set, not back to the
        // results list.
        assertEquals(AddResume.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isFromSignUp", false));
    }

    @Test
    @Config(shadows = ChicagoGeocoder.class)
    public void signUpErrorsGiveTheCodesMessages() {
        ApiServer.addUser("ada@example.com", "Secret123", "Ada", "Lovelace", "US");
        SignIn signIn = openSignIn();
        openRegisterTab(signIn);
        register(signIn, "ada@example.com", "Secret123", "Ada");
        waitForAlert("An account already exists for this email.");
        register(signIn, "bob@example.com", "secret", "Bob");
        waitForAlert("The password must be 8 to 15 characters long, contain upper and lower case letters and a number or symbol.");
        register(signIn, "bob@example.com", "Secret123", "");
        waitForAlert("Please fill in every field.");
        synchronized (ApiServer.class) {
            assertNull(serverUser("bob@example.com"));
        }
    }

    @Test
    public void germanHostSiteRegistersOnTheServersPage() throws Exception {
        // Sets the device's default host site to DE and marks the host-site defaults as set. With
        // that host site, the register tab loads the server's register page in a WebView.
        AppPreferences.setDefaultHostSiteForDevice(app(), "DE");
        AppPreferences.setDidSetHostSiteDefaults(app(), true);
        SignIn signIn = openSignIn();
        openRegisterTab(signIn);
        WebView web = (WebView) signIn.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://localhost:8089/seeker/app/register?appType=android", url);
        // The test fetches the same URL itself and checks that the page is German by its
        // "Registrieren" text. This needs the test server listening on localhost:8089.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("Registrieren"));
        }
    }

    @Test
    public void forgotPasswordMailsTemporaryPasswordThatLeadsToChangePassword() {
        ApiServer.addUser("ada@example.com", "Secret123", "Ada", "Lovelace", "US");
        SignIn signIn = openSignIn();
        type(signIn, R.id.si_email, "ada@example.com");
        signIn.findViewById(R.id.si_forgot_password).performClick();
        Dialog forgot = ShadowDialog.getLatestDialog();
        // The forgot-password dialog opens prefilled with the email already typed on the sign-in
        // screen.
        assertEquals("ada@example.com", ((EditText) forgot.findViewById(R.id.forgot_password_email)).getText().toString());
        forgot.findViewById(R.id.forgot_password_submit).performClick();
        waitForAlert("A temporary password was sent to your email.");
        String mail = ApiServer.lastMail("ada@example.com");
        // The temporary password is everything after the first ": " in the last mail. For example,
        // a mail ending "password: Tmp12345" gives "Tmp12345".
        String temp = mail.substring(mail.indexOf(": ") + 2);

        signInWith(signIn, "ada@example.com", temp);
        waitFor(() -> ShadowToast.showedToast("You are signed in."));
        Intent next = nextStartedActivity();
        // Signing in with the temporary password leads to ChangePassword rather than the results,
        // and that screen arrives with the old-password field already filled with it.
        assertEquals(ChangePassword.class.getName(), next.getComponent().getClassName());
        ChangePassword change = start(ChangePassword.class, next);
        assertEquals(temp, ((EditText) change.findViewById(R.id.change_password_old_password)).getText().toString());
        type(change, R.id.change_password_new_password, "Newpass123");
        change.findViewById(R.id.forgot_password_submit).performClick();
        waitForAlert("Your password was changed.");
        synchronized (ApiServer.class) {
            // The server now stores the new password in place of the temporary one.
            assertEquals("Newpass123", serverUser("ada@example.com").password);
        }
    }

    @Test
    public void changePasswordFromPreferences() {
        signIn("ada@example.com", "Secret123");
        Preferences prefs = start(Preferences.class, new Intent(app(), Preferences.class));
        prefs.findViewById(R.id.preferences_change_password).performClick();
        ChangePassword change = start(ChangePassword.class, nextStartedActivity());
        type(change, R.id.change_password_old_password, "Secret123");
        type(change, R.id.change_password_new_password, "Newpass123");
        change.findViewById(R.id.forgot_password_submit).performClick();
        waitForAlert("Your password was changed.");
        synchronized (ApiServer.class) {
            assertEquals("Newpass123", serverUser("ada@example.com").password);
        }
    }

    @Test
    public void changePasswordLeftWhileSendingShowsResultOnReturn() {
        signIn("ada@example.com", "Secret123");
        Preferences prefs = start(Preferences.class, new Intent(app(), Preferences.class));
        prefs.findViewById(R.id.preferences_change_password).performClick();
        // A controller is used so the screen can be paused, stopped and restarted while its
        // request is still out.
        ActivityController<ChangePassword> c = Robolectric.buildActivity(ChangePassword.class, nextStartedActivity()).setup();
        ChangePassword change = c.get();
        type(change, R.id.change_password_old_password, "Secret123");
        type(change, R.id.change_password_new_password, "Newpass123");
        Dialog progress;
        synchronized (ApiServer.class) { // the change is still on its way when the user leaves
            change.findViewById(R.id.forgot_password_submit).performClick();
            // The progress dialog is awaited while the lock is held, so the request is known to be
            // in flight before the screen leaves.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
            progress = ShadowDialog.getLatestDialog();
            c.pause().stop();
        }
        // After the lock is released and the screen returns, the result alert must still appear
        // and the progress dialog must be dismissed.
        c.restart().resume();
        waitForAlert("Your password was changed.");
        assertFalse(progress.isShowing());
    }

    private static int rows(String table) {
        String authority = Character.toUpperCase(table.charAt(0)) + table.substring(1);
        // The cursor is closed by try-with-resources, and its count is the number of rows in that
        // table. The authority follows the same upper-casing rule as clearLocalData.
        try (Cursor c = app().getContentResolver().query(Uri.parse("content://com.cyrerix.SugarDrone." + authority + "/" + table + "/"), null, null, null, null)) {
            return c.getCount();
        }
    }

    private static void storeLocalData() {
        // Puts one row into each of savedJob, viewedJob, searchCriteria and resume, so the effect
        // of a sign-out shows as 1 or 0 per table.
        ListedSavedJobModel saved = new ListedSavedJobModel();
        saved.setDid("J3G7AB61XS0001");
        saved.setTitle("Warehouse Associate");
        saved.setCreated(new Date());
        SavedJobLoader.insertLocal(app(), saved);
        ListedJobLoader.insertViewed(app(), "J3G7AB61XS0002");
        SearchCriteriaModel criteria = new SearchCriteriaModel();
        criteria.setKeyword("Warehouse");
        SearchCriteriaLoader.insert(app(), criteria);
        ListedResumeModel resume = new ListedResumeModel();
        resume.setExternalId("R9");
        resume.setTitle("Local resume");
        ListedResumeLoader.insert(app(), resume);
    }

    /** Taps the drawer's "Sign out" row and answers the dialog with the button. */
    private static void signOut(JobResults home, int button) {
        assertEquals("Sign out", drawerRow0(home));
        tapDrawerRow0(home);
        // The sign-out tap opens an AlertDialog. The chosen button decides whether local jobs and
        // searches stay, but either way the user row is gone and the drawer reads "Sign in" again.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        waitFor(() -> true);
        assertNull(UserLoader.select(app()));
        assertEquals("Sign in", drawerRow0(home));
    }

    @Test
    public void userRowUriThatInsertReturnsAddressesThatUser() {
        ContentResolver cr = app().getContentResolver();
        Uri table = Uri.parse("content://com.cyrerix.SugarDrone.User/user/");
        ContentValues v = new ContentValues();
        v.put("email", "ada@example.com");
        v.put("externalId", "XU1001");
        // insert returns the Uri of the new row. Querying that Uri must give the ada row, not the
        // bob row inserted after it, and deleting it removes exactly one row.
        Uri ada = cr.insert(table, v);
        v.put("email", "bob@example.com");
        v.put("externalId", "XU1002");
        cr.insert(table, v);
        try (Cursor c = cr.query(ada, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("ada@example.com", c.getString(c.getColumnIndex("email")));
        }
        assertEquals(1, cr.delete(ada, null, null));
    }

    @Test
    public void signOutNoKeepsJobsAndSearchesYesClearsThem() {
        signIn("ada@example.com", "Secret123");
        JobResults home = home();
        storeLocalData();
        // The neutral answer keeps the saved job, viewed job and search (1, 1, 1) while the resume
        // row is removed (0).
        signOut(home, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList(1, 1, 1, 0), Arrays.asList(rows("savedJob"), rows("viewedJob"), rows("searchCriteria"), rows("resume")));

        // A second user then signs in and stores the same data; the positive answer clears all
        // four tables to zero.
        signIn("ada2@example.com", "Secret123");
        home = home();
        storeLocalData();
        signOut(home, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(0, 0, 0, 0), Arrays.asList(rows("savedJob"), rows("viewedJob"), rows("searchCriteria"), rows("resume")));
    }
}
