package com.cyrerix.SugarDrone;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apiserver.ApiServer;

import com.cyrerix.SugarDrone.Activities.JobResults;
import com.cyrerix.SugarDrone.Loaders.UserCheckLoader;
import com.cyrerix.SugarDrone.Loaders.UserLoader;
import com.cyrerix.SugarDrone.Models.UserModel;
import com.cyrerix.SugarDrone.Utils.AppPreferences;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the API replacement server for each test and drives the app as its host would. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    @Before
    public void startServer() throws Exception {
        ApiServer.start(8089);
        SocratesApp.USER = null;
        // Each test is a fresh install: process-wide caches must not reach the last test's database.
        for (String[] f : new String[][] { { "com.cyrerix.SugarDrone.Utils.DBHelper", "helper" },
                { "com.cyrerix.SugarDrone.Loaders.SavedJobLoader", "appliedJobsHash" } }) {
            java.lang.reflect.Field h = Class.forName(f[0]).getDeclaredField(f[1]);
            h.setAccessible(true);
            h.set(null, null);
        }
        SocratesApp.SyncState = "";
        com.facebook.Session.setActiveSession(null);
    }

    @After
    public void stopServer() {
        ApiServer.stop();
    }

    /**
     * A user the server holds, signed in on the device as the sign-in screen leaves it: loaded from the
     * server and stored through UserLoader. Tests of the sign-in screen itself go through the screen.
     */
    protected static UserModel signIn(String email, String password) {
        ApiServer.addUser(email, password, "Ada", "Lovelace", "US");
        UserModel user = UserLoader.load(UserCheckLoader.load(email, password, false).getExternalId(), password, false);
        UserLoader.insert(RuntimeEnvironment.getApplication(), user);
        SocratesApp.USER = null;
        SocratesApp.checkAndLoadUser(RuntimeEnvironment.getApplication());
        return user;
    }

    /** The state after the user answered the first-run dialogs (privacy, what's new, push opt-in). */
    protected static void firstRunDialogsAnswered() {
        AppPreferences.setUserAcceptedPrivacyPolicy(app(), true);
        AppPreferences.setDidShowWhatsNewDialog(app(), true);
        AppPreferences.setAskedUserToOptInToPushNotifcations(app(), true);
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher as a user who answered the first-run dialogs sees it. */
    protected static JobResults home() {
        firstRunDialogsAnswered();
        return start(JobResults.class, new Intent(Intent.ACTION_MAIN));
    }

    /** Lets the main looper, background loaders and started services run until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not reached");
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    /** Runs each service the app started, as the host would. */
    @SuppressWarnings("unchecked")
    protected static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends IntentService> c = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildIntentService(c, intent).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> c, Intent intent) {
        T activity = Robolectric.buildActivity(c, intent).setup().get();
        waitFor(() -> true);
        return activity;
    }

    protected static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The message of the alert dialog showing last, or null when none shows. */
    protected static String alertMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : null;
    }

    /** The first shown view under root whose text is the given text, or null. */
    protected static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = findText(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }
}
