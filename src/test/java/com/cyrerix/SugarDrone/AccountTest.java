package com.cyrerix.SugarDrone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.ApiServer;

import com.cyrerix.SugarDrone.Activities.JobResults;
import com.cyrerix.SugarDrone.Activities.SignIn;
import com.cyrerix.SugarDrone.Loaders.ListedResumeLoader;
import com.cyrerix.SugarDrone.Loaders.UserLoader;
import com.cyrerix.SugarDrone.Utils.AppPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends JobTestBase {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher with the first-run dialogs accepted, as a returning user sees it. */
    private static JobResults home() {
        AppPreferences.setUserAcceptedPrivacyPolicy(app(), true);
        AppPreferences.setDidShowWhatsNewDialog(app(), true);
        AppPreferences.setAskedUserToOptInToPushNotifcations(app(), true);
        AppPreferences.setUserHasOpenedNavigationDrawer(app(), true);
        return start(JobResults.class, new Intent(Intent.ACTION_MAIN));
    }

    private static String drawerRow0(Activity a) {
        ListView drawer = (ListView) a.findViewById(R.id.listview_drawer);
        return ((TextView) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.menu_list_row_title)).getText().toString();
    }

    private static void tapDrawerRow0(Activity a) {
        ListView drawer = (ListView) a.findViewById(R.id.listview_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
    }

    /** The drawer's "Sign in" row from the launcher, handed on as the host would. */
    private static SignIn openSignIn() {
        JobResults home = home();
        assertEquals("Sign in", drawerRow0(home));
        tapDrawerRow0(home);
        Intent intent = nextStartedActivity();
        assertEquals(SignIn.class.getName(), intent.getComponent().getClassName());
        return start(SignIn.class, intent);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String alertMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : null;
    }

    @Test
    public void signInWithEmailStoresUserSyncsAndReturnsToResults() {
        String id = ApiServer.addUser("ada@example.com", "Secret123", "Ada", "Lovelace", "US");
        synchronized (ApiServer.class) {
            ApiServer.Resume r = new ApiServer.Resume();
            r.id = "R1"; r.user = id; r.title = "My resume"; r.text = "text"; r.visibility = "Public";
            ApiServer.RESUMES.put(r.id, r);
        }
        SignIn signIn = openSignIn();
        type(signIn, R.id.si_email, "ada@example.com");
        type(signIn, R.id.si_password, "Secret123");
        signIn.findViewById(R.id.si_submit).performClick();
        waitFor(() -> "You are signed in.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ada@example.com", UserLoader.select(app()).getEmail());
        Intent next = nextStartedActivity();
        assertEquals(JobResults.class.getName(), next.getComponent().getClassName());
        waitFor(() -> ListedResumeLoader.select(app()).size() == 1);
        assertEquals("Sign out", drawerRow0(start(JobResults.class, next)));
    }
}
