/*
 * Shows a one-time announcement dialog with two opt-in checkboxes: one for notifications when an
 * application is viewed, and one for saving application answers. onCreateDialog seeds each box and
 * its matching field from AppPreferences. Each change then writes the preference at once and
 * updates the field. onStop later reads those fields to log one analytics event per box and, when
 * the viewed-notification box is on, to turn push notifications on. The OK button hands control to
 * the fragment tagged "jobResults" so it can show its search dialog.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.AppPreferences;
import com.cyrerix.SugarDrone.Utils.Utility;

public class WhatsNewFragment extends CBDialogFragment {

    /**
     * These fields mirror the checkbox states for onStop; onCreateDialog overwrites both from
     * preferences before any user change.
     */
    private boolean appViewedNotificationChecked = false;
    private boolean applicationQuestionsChecked = false;

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Runs on every stop, not only on dismissal, so the events and the push enable can repeat if
     * the fragment stops more than once. Both fields hold the last state set by a listener or read
     * from preferences.
     */
    @Override
    public void onStop(){
        super.onStop();
        if(appViewedNotificationChecked){
            SocratesApp.logFlurry("Whats New - Application Viewed Notification Enabled");
            Utility.enablePushNotifications();
        }else{
            SocratesApp.logFlurry("Whats New - Application Viewed Notification Disabled");
        }
        if(applicationQuestionsChecked){
            SocratesApp.logFlurry("Whats New - Save Application Answers Enabled");
        }else{
            SocratesApp.logFlurry("Whats New - Save Application Answers Disabled");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Creates the fragment with no arguments; all of its state comes from preferences when the
     * dialog is built.
     */
    public static WhatsNewFragment newInstance() {
        return new WhatsNewFragment();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    public Dialog onCreateDialog(Bundle icicle) {
        LayoutInflater layoutInflater = LayoutInflater.from(getSherlockActivity());
        View view = layoutInflater.inflate(R.layout.whats_new_276, null);

        CheckBox appViewedNotification = (CheckBox) view.findViewById(R.id.whats_new_app_view_notification_checkbox);
        // The preference is read before the listener is attached, so setChecked on the next line
        // does not write it back.
        appViewedNotificationChecked = AppPreferences.getUserIsOptedInToApplicationViewedNotifications(getSherlockActivity());
        appViewedNotification.setChecked(appViewedNotificationChecked);
        appViewedNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                appViewedNotificationChecked = checked;
                AppPreferences.setUserIsOptedInToApplicationViewedNotifications(getSherlockActivity(), checked);
            }
        });

        CheckBox saveApplicationQuestions = (CheckBox) view.findViewById(R.id.whats_new_save_application_questions_checkbox);
        applicationQuestionsChecked = AppPreferences.getShouldSaveApplicationAnswers(getSherlockActivity());
        saveApplicationQuestions.setChecked(applicationQuestionsChecked);
        saveApplicationQuestions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                applicationQuestionsChecked = checked;
                AppPreferences.setShouldSaveApplicationAnswers(getSherlockActivity(), checked);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity())
                .setTitle(getString(R.string.whats_new_276))
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // No fragment may be attached under that tag; the null check then just
                        // skips the search prompt before dismissing.
                        JobResultsFragment frag = (JobResultsFragment) getSherlockActivity().getSupportFragmentManager().findFragmentByTag("jobResults");
                        if(frag != null){
                            frag.showSearchDialogIfNeeded();
                        }
                        dialogInterface.dismiss();
                    }
                });
        Dialog dialog = builder.create();

        // Both flags are set as soon as the dialog is built, before the user presses OK, so
        // building it once marks it as shown.
        AppPreferences.setDidShowWhatsNewDialog(getSherlockActivity(), true);
        AppPreferences.setAskedUserToOptInToPushNotifcations(getSherlockActivity(), true);

        // Hides the notification explanation and its checkbox when the device cannot receive push;
        // the saved-answers box stays visible.
        if (!Utility.deviceSupportsPushNotifications()) {
            view.findViewById(R.id.whats_new_276_1).setVisibility(View.GONE);
            view.findViewById(R.id.whats_new_app_view_notification_checkbox).setVisibility(View.GONE);
        }

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // Keeps the soft keyboard hidden when the dialog window appears.
        this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
