/*
 * Each screen is reached through the drawer of the home JobResults screen: drawer positions 0, 6
 * and 7 lead to sign-in, preferences and feedback. Server-side effects are read from
 * ApiServer.DEVICES under the class lock, keyed by the APID the app stores. Local effects are read
 * back through AppPreferences. Push is driven through PushManager.shared(): enablePush lets the
 * device register, and deliverPush hands in a message with its extras. Start-time behaviour is
 * steered by the stored time of the last defaults call and the fresh-start flag.
 */
package com.cyrerix.SugarDrone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.ApiServer;

import com.cyrerix.SugarDrone.Activities.ChangePassword;
import com.cyrerix.SugarDrone.Activities.Feedback;
import com.cyrerix.SugarDrone.Activities.JobCompetition;
import com.cyrerix.SugarDrone.Activities.JobResults;
import com.cyrerix.SugarDrone.Activities.Legal;
import com.cyrerix.SugarDrone.Activities.Preferences;
import com.cyrerix.SugarDrone.Activities.SignIn;
import com.cyrerix.SugarDrone.Utils.AppPreferences;
import com.urbanairship.push.PushManager;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Preferences, feedback, legal and about, push registration and notifications, app defaults and upgrades. */
public class PreferencesPushTest extends JobTestBase {

    /** Each test is a fresh install: DBHelper's process-wide helper must not reach the last test's database. */



    /** Taps a drawer entry and starts the screen it asks for, as the host does. */
    private static <T extends Activity> T drawer(Activity from, int position, Class<T> expected) {
        ListView list = (ListView) from.findViewById(R.id.listview_drawer);
        // The drawer entry is clicked through performItemClick, with the position used as both
        // position and id and a row view built from the adapter.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent next = nextStartedActivity();
        // Checks that the drawer asked for the expected screen before that screen is started with
        // the same intent.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return start(expected, next);
    }

    private static ApiServer.Device device() {
        synchronized (ApiServer.class) {
            // The server keys devices by the APID preference; null means this device has not
            // registered yet.
            return ApiServer.DEVICES.get(AppPreferences.getAPID(app()));
        }
    }

    private static boolean flurryFlag() throws Exception {
        // Reads SocratesApp's private static shouldLogToFlurry field by reflection, to compare the
        // app's in-memory flag with the stored preference.
        java.lang.reflect.Field f = SocratesApp.class.getDeclaredField("shouldLogToFlurry");
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    /** The box shows the stored value, and a tap stores the other one. */
    private static void toggle(Activity a, int id, java.util.function.BooleanSupplier pref) {
        CheckBox box = (CheckBox) a.findViewById(id);
        // The stored value is read before the click, so the assertion after it shows that the tap
        // wrote the opposite value synchronously.
        boolean before = pref.getAsBoolean();
        assertEquals(before, box.isChecked());
        box.performClick();
        assertEquals(!before, pref.getAsBoolean());
    }

    @Test
    public void preferencesTogglesWriteThePreferencesTheAppReads() throws Exception {
        signIn("ada@example.com", "Secret123");
        // Position 6 of the drawer opens Preferences.
        Preferences prefs = drawer(home(), 6, Preferences.class);

        toggle(prefs, R.id.preferences_analytics, () -> AppPreferences.getFlurryEnabled(app()));
        // The analytics toggle also updates SocratesApp's in-memory flag, which is kept equal to
        // the stored value.
        assertEquals(AppPreferences.getFlurryEnabled(app()), flurryFlag());
        toggle(prefs, R.id.preferences_after_apply_notifications, () -> AppPreferences.getUserIsOptedInToAfterApplyNotifications(app()));
        toggle(prefs, R.id.preferences_network_state_notifications, () -> AppPreferences.getNetworkStateChangeNotificationsEnabled(app()));
        toggle(prefs, R.id.preferences_save_application_answers, () -> AppPreferences.getShouldSaveApplicationAnswers(app()));

        // Opting in to app-viewed notifications turns push on: the device registers and the user's choice reaches the server.
        ((CheckBox) prefs.findViewById(R.id.preferences_application_viewed_notifications)).performClick();
        assertTrue(AppPreferences.getUserIsOptedInToApplicationViewedNotifications(app()));
        // Registration and the subscription update reach the server in the background; the AV
        // subscription is stored as the string true.
        waitFor(() -> device() != null && "true".equals(device().subscriptions.get("AV")));
        // The registered device is attached to the signed-in user.
        assertEquals(SocratesApp.USER.getExternalId(), device().user);

        // Opting out again updates the server's flag.
        ((CheckBox) prefs.findViewById(R.id.preferences_application_viewed_notifications)).performClick();
        // Opting out sends false for AV rather than removing the subscription.
        waitFor(() -> "false".equals(device().subscriptions.get("AV")));
    }

    @Test
    public void preferencesReachChangePasswordLegalAndAboutWhoseFeedbackLineOpensFeedback() {
        signIn("ada@example.com", "Secret123");
        Preferences prefs = drawer(home(), 6, Preferences.class);

        View changePassword = prefs.findViewById(R.id.preferences_change_password);
        // The change-password entry is shown when a user is signed in.
        assertEquals(View.VISIBLE, changePassword.getVisibility());
        changePassword.performClick();
        assertEquals(ChangePassword.class.getName(), nextStartedActivity().getComponent().getClassName());

        prefs.findViewById(R.id.preferences_legal).performClick();
        // Legal is a separate activity, started from the recorded intent.
        Legal legal = start(Legal.class, nextStartedActivity());
        String legalText = ((TextView) legal.findViewById(R.id.legal_text)).getText().toString();
        assertTrue(legalText, legalText.contains("privacy policy"));

        prefs.findViewById(R.id.preferences_about).performClick();
        // About opens inside Preferences rather than as a new activity, so ab_version is looked up
        // on the same screen once it appears.
        waitFor(() -> prefs.findViewById(R.id.ab_version) != null);
        assertEquals("Version " + app().getString(R.string.version_number),
                ((TextView) prefs.findViewById(R.id.ab_version)).getText().toString());
        prefs.findViewById(R.id.ab_feedback_body).performClick();
        assertEquals(Feedback.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changePasswordIsHiddenWhenSignedOut() {
        Preferences prefs = drawer(home(), 6, Preferences.class);
        assertEquals(View.GONE, prefs.findViewById(R.id.preferences_change_password).getVisibility());
    }

    @Test
    public void feedbackLoadsTheServersPageAndFillsTheUsersEmail() throws Exception {
        // The email contains an apostrophe, so the script injected into the page has to escape it.
        signIn("o'brien@example.com", "Secret123");
        Feedback feedback = drawer(home(), 7, Feedback.class);
        WebView web = (WebView) feedback.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        String url = shadow.getLastLoadedUrl();
        assertEquals("http://localhost:8089/seeker/app/feedback?appType=android", url);
        // The app's user agent suffix is appended after a space to the WebView's default agent.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" " + app().getString(R.string.user_agent_suffix)));

        // The host's WebView fetches the page and reports it finished.
        String page;
        // The shadow WebView fetches nothing, so the test reads the page from the server itself
        // and checks that it has the txtEmail field and an insertValues function.
        try (InputStream in = new URL(url).openStream()) { page = new String(in.readAllBytes(), "UTF-8"); }
        assertTrue(page.contains("name=\"txtEmail\"") && page.contains("function insertValues("));
        // onPageFinished is called by hand, as the WebView would report it.
        shadow.getWebViewClient().onPageFinished(web, url);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, feedback.findViewById(R.id.webview_loading).getVisibility());
        String js = shadow.getLastEvaluatedJavascript();
        // Inside the single-quoted JS string, the apostrophe appears escaped with a backslash.
        assertTrue(js, js.contains("document.getElementsByName('txtEmail')[0].value = 'o\\'brien@example.com'"));
        // The script also passes JSON that holds appVersion and userId.
        assertTrue(js, js.contains("\"appVersion\":\"" + app().getString(R.string.version_number) + "\""));
        assertTrue(js, js.contains("\"userId\":\"" + SocratesApp.USER.getExternalId() + "\""));

        // onReceivedError switches to the error view and hides the loading view.
        shadow.getWebViewClient().onReceivedError(web, -2, "net error", url);
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.webview_error).getVisibility());
        assertEquals(View.GONE, feedback.findViewById(R.id.webview_loading).getVisibility());
        // The WebView reports the failed page finished as well: the error stays.
        shadow.getWebViewClient().onPageFinished(web, url);
        // A finish reported after the error does not bring the page back.
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.webview_error).getVisibility());
    }

    @Test
    public void pushRegistersThenSignInAttachesAndSignOutDetaches() {
        // The user is only added to the server; signing in happens through the SignIn screen
        // below.
        ApiServer.addUser("ada@example.com", "Secret123", "Ada", "Lovelace", "US");
        AppPreferences.setUserIsOptedInToApplicationViewedNotifications(app(), true);
        JobResults home = home();
        // Push is enabled after home with the AV opt-in already stored; the device first registers
        // without a user.
        PushManager.shared().enablePush();
        waitFor(() -> device() != null);
        assertNull(device().user);

        SignIn signIn = drawer(home, 0, SignIn.class);
        ((EditText) signIn.findViewById(R.id.si_email)).setText("ada@example.com");
        ((EditText) signIn.findViewById(R.id.si_password)).setText("Secret123");
        signIn.findViewById(R.id.si_submit).performClick();
        // Submitting the form attaches the signed-in user to the device and sends the AV
        // subscription.
        waitFor(() -> device().user != null && "true".equals(device().subscriptions.get("AV")));
        assertEquals(SocratesApp.USER.getExternalId(), device().user);

        // A new home screen is started so its drawer reflects the signed-in state; entry 0 then
        // opens a dialog whose neutral button signs out.
        JobResults back = start(JobResults.class, new Intent(Intent.ACTION_MAIN));
        ListView list = (ListView) back.findViewById(R.id.listview_drawer);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> device().user == null);
        // Signing out detaches the device's user and clears the local AV opt-in.
        assertFalse(AppPreferences.getUserIsOptedInToApplicationViewedNotifications(app()));
    }

    private static Map<String, String> viewedPush() {
        // The extras of an application-viewed push; the date string is passed through exactly as
        // received.
        return Map.of("jobDid", "J3G7AB61XS0001", "jobTitle", "Warehouse Associate", "applicationDate", "/Date(1767607200000)/");
    }

    @Test
    public void networkLossAndReturnShowToastsWhileTheSettingIsOn() {
        Preferences prefs = drawer(home(), 6, Preferences.class);
        CheckBox box = (CheckBox) prefs.findViewById(R.id.preferences_network_state_notifications);
        assertFalse(box.isChecked()); // the app configuration's default
        // Turns network notifications on.
        box.performClick();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network means no connection.
        connectivityChange(cm, null);
        assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // A second loss while already offline shows nothing, so the toast follows a change of
        // state, not the state itself.
        connectivityChange(cm, null);
        assertNull(ShadowToast.getTextOfLatestToast());
        connectivityChange(cm, network);
        assertEquals("Network connection restored.", ShadowToast.getTextOfLatestToast());
        // After the setting is turned off again, losing the network shows no toast.
        box.performClick();
        ShadowToast.reset();
        connectivityChange(cm, null);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private static void connectivityChange(ConnectivityManager cm, NetworkInfo active) {
        // The shadow's active network is set before CONNECTIVITY_ACTION is broadcast, so the
        // receiver reads the new state; the waitFor pass delivers the broadcast.
        shadowOf(cm).setActiveNetworkInfo(active);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> true);
    }

    @Test
    public void applicationViewedPushShowsANotificationOpeningJobCompetition() {
        AppPreferences.setUserIsOptedInToApplicationViewedNotifications(app(), true);
        home();
        PushManager.shared().enablePush();
        // With the AV opt-in stored and push enabled, a delivered message posts one notification.
        PushManager.shared().deliverPush("An employer viewed your application", viewedPush());
        waitFor(() -> true);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The intent saved in the content PendingIntent is what opening the notification would
        // start.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(JobCompetition.class.getName(), open.getComponent().getClassName());
        assertEquals("J3G7AB61XS0001", open.getStringExtra("jobDid"));
        assertEquals("Warehouse Associate", open.getStringExtra("jobTitle"));
        assertEquals("/Date(1767607200000)/", open.getStringExtra("applicationDate"));
        assertTrue(open.getBooleanExtra("isFromNotification", false));

        JobCompetition competition = start(JobCompetition.class, open);
        TextView banner = (TextView) competition.findViewById(R.id.jobCompetitionNotificationText);
        assertTrue(banner.getText().toString(), banner.getText().toString().contains("Warehouse Associate"));
        // Opening the app this way records its start type as an application-viewed push
        // notification.
        assertEquals(SocratesApp.AppStartType.ApplicationViewedPushNotification, SocratesApp.getAppStartType());

        // A second push gets its own notification id, so the first notification keeps its job.
        PushManager.shared().deliverPush("Viewed again", Map.of("jobDid", "J2", "jobTitle", "Cook", "applicationDate", "2026-01-06T10:00:00"));
        waitFor(() -> true);
        // The second push adds a notification instead of replacing the first, and the first one's
        // saved intent still names the first job.
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        assertEquals("J3G7AB61XS0001", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("jobDid"));
    }

    @Test
    public void noNotificationWhenNotOptedIn() {
        home();
        PushManager.shared().enablePush();
        PushManager.shared().deliverPush("An employer viewed your application", viewedPush());
        waitFor(() -> true);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the AV opt-in, the push posts nothing.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void appDefaultsAreStoredAtStartAndThrottled() {
        home();
        // The first start fetches the app defaults and stores them: analytics off, network
        // notifications off, and push allowed for this version.
        assertFalse(AppPreferences.getFlurryEnabled(app()));
        assertFalse(AppPreferences.getNetworkStateChangeNotificationsEnabled(app()));
        assertTrue(AppPreferences.getAppIsMinVersionForPushNotifications(app()));

        // A second start within the interval leaves the stored values alone; once it passed, they are fetched again.
        AppPreferences.setFlurryEnabled(app(), true);
        // Marks the next start as a fresh launch.
        SocratesApp.setIsFreshStart(true);
        start(JobResults.class, new Intent(Intent.ACTION_MAIN));
        // This start falls within the interval, so the locally changed value survives.
        assertTrue(AppPreferences.getFlurryEnabled(app()));
        // A last call time of 0 lies outside the interval, so the next fresh start fetches the
        // defaults again and writes false over the value.
        AppPreferences.setLastAppDefaultsCallMillis(app(), 0);
        SocratesApp.setIsFreshStart(true);
        start(JobResults.class, new Intent(Intent.ACTION_MAIN));
        assertFalse(AppPreferences.getFlurryEnabled(app()));
    }

    @Test
    public void upgradeTasksRunAtStartAndRecordTheVersion() throws Exception {
        int versionCode = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionCode;
        // A new install has no last seen version, read as 0; the first start records the package's
        // versionCode.
        assertEquals(0, AppPreferences.getLastSeenAppVersion(app()));
        home();
        assertEquals(versionCode, AppPreferences.getLastSeenAppVersion(app()));
    }

    @Test
    public void belowTheServersMinimumVersionThePushServiceIsNotCalled() {
        // Stores a server minimum push version of 99.
        AppPreferences.setValueForKey(app(), "AndroidAppPushNotificationsMinVersion", "99");
        // The last call time is now, so the start does not fetch defaults and overwrite the stored
        // minimum.
        AppPreferences.setLastAppDefaultsCallMillis(app(), System.currentTimeMillis());
        home();
        PushManager.shared().enablePush();
        waitFor(() -> true);
        // enablePush still assigns an APID locally, but no device reaches the server.
        assertFalse(AppPreferences.getAPID(app()).isEmpty());
        assertNull(device());
    }

    @Test
    public void appDefaultValuesAreStoredByTypeAndUnknownKeysIgnored() {
        // FALSE in capitals is read as false.
        AppPreferences.setValueForKey(app(), "AndroidAppFlurryEnabled", "FALSE");
        // APID is not among the keys stored from defaults, so the APID preference keeps its unset
        // value.
        AppPreferences.setValueForKey(app(), "APID", "abc");
        // maybe is not a boolean, and notifications stay enabled.
        AppPreferences.setValueForKey(app(), "AndroidAppShouldCreateLocalNotifications", "maybe");
        // 0 turns network-state notifications off.
        AppPreferences.setValueForKey(app(), "AndroidAppShouldCreateNetworkStateNotifications", "0");
        assertFalse(AppPreferences.getFlurryEnabled(app()));
        assertFalse(AppPreferences.getNetworkStateChangeNotificationsEnabled(app()));
        assertEquals("", AppPreferences.getAPID(app()));
        assertTrue(AppPreferences.getNotificationsEnabled(app()));
    }
}
