package com.cyrerix.SugarDrone;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrerix.SugarDrone.Activities.JobResults;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: starts the API replacement server, then the launcher under Robolectric,
 * and prints what the first screen holds. Run with: mvn test -Dtest=StartApp
 */
public class StartApp extends JobTestBase {

    @Test
    public void start() {
        JobResults activity = start(JobResults.class, new Intent(Intent.ACTION_MAIN));
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        ListView drawer = (ListView) activity.findViewById(R.id.listview_drawer);
        ListAdapter rows = drawer.getAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            System.out.println("Drawer row: " + ((TextView) rows.getView(i, null, drawer).findViewById(R.id.menu_list_row_title)).getText());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
    }
}
