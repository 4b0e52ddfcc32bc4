/*
 * Robolectric tests drive the results screen through its first-run dialogs (privacy, the
 * what's-new fragment and the push opt-in), then check what AppPreferences stored and what the
 * in-process ApiServer recorded for the device. Each test starts the activity, clicks dialog
 * buttons and uses waitFor before asserting. The two opt-in tests preset the privacy and
 * what's-new flags so that only the opt-in dialog is expected. ApiServer.DEVICES is shared static
 * state and is always read while holding the ApiServer.class lock.
 */
package com.cyrerix.SugarDrone;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;

import apiserver.ApiServer;

import com.cyrerix.SugarDrone.Activities.JobResults;
import com.cyrerix.SugarDrone.Utils.AppPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The first-run dialogs on the results screen and the choices they store. */
public class FirstRunTest extends JobTestBase {

    /** Each test is a fresh install: DBHelper's process-wide helper must not reach the last test's database. */


    @Test
    public void privacyThenWhatsNewStoreTheUsersChoices() {
        JobResults activity = start(JobResults.class, new Intent(Intent.ACTION_MAIN));
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        assertNotNull(findText(privacy.getWindow().getDecorView(), app().getString(R.string.privacy_dialog_title)));
        privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertTrue(AppPreferences.getUserAcceptedPrivacyPolicy(app()));

        // The what's-new dialog is a support DialogFragment found by its tag once privacy has been
        // accepted. Its AlertDialog comes from getDialog.
        DialogFragment whatsNew = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("whatsNewDialog");
        AlertDialog dialog = (AlertDialog) whatsNew.getDialog();
        assertTrue(dialog.isShowing());
        ((CheckBox) dialog.findViewById(R.id.whats_new_app_view_notification_checkbox)).performClick();
        ((CheckBox) dialog.findViewById(R.id.whats_new_save_application_questions_checkbox)).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Leaving the screen stops the dialog: the app-viewed choice then turns push on, which registers the device.
        activity.finish();
        // Both parts must hold: an APID has been stored and ApiServer has a device under that same
        // APID.
        waitFor(() -> !AppPreferences.getAPID(app()).isEmpty() && deviceRegistered());
        assertTrue(AppPreferences.getDidShowWhatsNewDialog(app()));
        assertTrue(AppPreferences.getUserIsOptedInToApplicationViewedNotifications(app()));
        // A CheckBox click toggles its state, so one click on each box leaves app-viewed stored
        // true and save-answers stored false.
        assertFalse(AppPreferences.getShouldSaveApplicationAnswers(app()));
        assertTrue(AppPreferences.getAskedUserToOptInToPushNotifcations(app()));

        // Accepted once, the privacy dialog stays away on the next start.
        ShadowDialog.reset();
        start(JobResults.class, new Intent(Intent.ACTION_MAIN));
        Dialog latest = ShadowDialog.getLatestDialog();
        // Either no dialog opened on the second start, or the latest one does not contain the
        // privacy title.
        assertTrue(latest == null || findText(latest.getWindow().getDecorView(), app().getString(R.string.privacy_dialog_title)) == null);
    }

    @Test
    public void signedInUserNotYetAskedGetsThePushOptIn() {
        // The user is signed in and both first-run flags are set before start, so the privacy and
        // what's-new dialogs are skipped.
        signIn("ada@example.com", "Secret123");
        AppPreferences.setUserAcceptedPrivacyPolicy(app(), true);
        AppPreferences.setDidShowWhatsNewDialog(app(), true);
        start(JobResults.class, new Intent(Intent.ACTION_MAIN));
        optInDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertTrue(AppPreferences.getAskedUserToOptInToPushNotifcations(app()));
        assertTrue(AppPreferences.getUserIsOptedInToAfterApplyNotifications(app()));
        assertTrue(AppPreferences.getUserIsOptedInToApplicationViewedNotifications(app()));
        // Push turns on: the device registers and the signed-in user is attached with the choice.
        waitFor(() -> {
            synchronized (ApiServer.class) {
                ApiServer.Device d = ApiServer.DEVICES.get(AppPreferences.getAPID(app()));
                // The device must carry the signed-in user's external id, and its "AV"
                // subscription must be the string "true".
                return d != null && SocratesApp.USER.getExternalId().equals(d.user) && "true".equals(d.subscriptions.get("AV"));
            }
        });
    }

    @Test
    public void declinedPushOptInIsRememberedAndNotAskedAgain() {
        signIn("ada@example.com", "Secret123");
        AppPreferences.setUserAcceptedPrivacyPolicy(app(), true);
        AppPreferences.setDidShowWhatsNewDialog(app(), true);
        start(JobResults.class, new Intent(Intent.ACTION_MAIN));
        optInDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertTrue(AppPreferences.getAskedUserToOptInToPushNotifcations(app()));
        assertFalse(AppPreferences.getUserIsOptedInToApplicationViewedNotifications(app()));
        ShadowDialog.reset();
        start(JobResults.class, new Intent(Intent.ACTION_MAIN));
        // After the reset, null here means no showing dialog contains the opt-in message.
        assertNull(optInDialog());
    }

    /** The shown push opt-in dialog (the search dialog opens over it), or null. */
    private static AlertDialog optInDialog() {
        // All shown dialogs are scanned because another dialog can sit on top. The first showing
        // dialog whose view contains the opt-in message wins.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && findText(d.getWindow().getDecorView(), app().getString(R.string.push_notification_opt_in_message)) != null) return (AlertDialog) d;
        return null;
    }

    private static boolean deviceRegistered() {
        // This takes the same lock as the polling lambda in the opt-in test.
        synchronized (ApiServer.class) {
            return ApiServer.DEVICES.containsKey(AppPreferences.getAPID(app()));
        }
    }
}
