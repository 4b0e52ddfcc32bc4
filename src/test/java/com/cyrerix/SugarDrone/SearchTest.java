package com.cyrerix.SugarDrone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrerix.SugarDrone.Activities.JobResults;
import com.cyrerix.SugarDrone.Models.ListedJobModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SearchTest extends JobTestBase {

    private ActivityController<JobResults> controller;

    @Test
    public void newUserSearchesFromLauncherAndSeesServerJobsWithTotal() {
        JobResults activity = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // first-run dialogs: privacy, then what's new
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("whatsNewDialog") != null);
        DialogFragment whatsNew = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("whatsNewDialog");
        System.out.println("drawer open: " + activity.isDrawerOpen());
        ((AlertDialog) whatsNew.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        System.out.println("drawer open: " + activity.isDrawerOpen() + " search " + activity.getSupportFragmentManager().findFragmentByTag("searchDialog"));
        Dialog search = searchDialog(activity);
        type(search, R.id.sr_keywords, "Warehouse");
        type(search, R.id.sr_location, "Chicago, IL");
        search.findViewById(R.id.search_button_search).performClick();
        handOn(activity);
        waitFor(() -> header(activity).isShown());
        System.out.println("header: " + header(activity).getText());
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof ListedJobModel) System.out.println(((ListedJobModel) o).getTitle() + " " + ((ListedJobModel) o).getDid());
        }
    }

    // ---- helpers

    private JobResults launch(Intent intent) {
        controller = Robolectric.buildActivity(JobResults.class, intent).setup();
        waitFor(() -> true);
        return controller.get();
    }

    /** Delivers the JobResults intent the app started to the running JobResults (CLEAR_TOP|SINGLE_TOP). */
    private void handOn(JobResults activity) {
        Intent next = nextStartedActivity();
        assertEquals(JobResults.class.getName(), next.getComponent().getClassName());
        controller.newIntent(next);
        waitFor(() -> true);
    }

    private static Dialog searchDialog(JobResults activity) {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("searchDialog") != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("searchDialog")).getDialog();
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static TextView header(JobResults activity) {
        return (TextView) activity.findViewById(R.id.jr_header_text);
    }
}
