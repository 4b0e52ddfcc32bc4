/*
 * Base for the form's question widgets: builds a vertical container headed by a row with a hidden
 * warning icon and the question text, and subclasses append their input views below it. Each
 * widget gets an id from a static counter that the subclasses also use for view ids. One
 * registered callback receives finish-editing events. The response, validation and state-saving
 * methods are declared here for every subclass to supply.
 */
package com.cyrerix.SugarDrone.Components.Forms;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrerix.SugarDrone.Components.RobotoTextView;
import com.cyrerix.SugarDrone.Models.QuestionModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;

public abstract class FormWidget {
    /**
     * Shared by every widget and by every view id handed out through getCurId, so ids stay unique
     * only until resetCurId is called.
     */
    private static int curId = 1;
    /**
     * Subclasses use it as the prefix of their saved-state keys, so restored values line up only
     * when widgets are given the same ids again.
     */
    private int widgetId = 0;
    protected LinearLayout layout;
    protected RobotoTextView questionView;
    protected QuestionModel questionModel;
    private FinishEditingCallback callback;
    protected ImageView warningView;
    /**
     * Read from the application context whenever an instance is created, so that context must
     * already be available.
     */
    protected final int LABEL_COLOR = SocratesApp.getContext().getResources().getColor(R.color.primary_text);
    protected final float LABEL_SIZE = 16.0f;
    protected String groupID;

    public FormWidget(Context context, QuestionModel questionModel) {
        // Example: right after resetCurId the first widget gets 1, and a FormTextField's EditText
        // then takes 2.
        widgetId = getCurId();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 5);

        layout = new LinearLayout(context);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.color.content_background);

        LinearLayout horizontalLayout = new LinearLayout(context);
        LinearLayout.LayoutParams horizontalLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        horizontalLayout.setLayoutParams(horizontalLayoutParams);
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        horizontalLayout.setBackgroundResource(R.color.content_background);

        this.questionModel = questionModel;
        questionView = new RobotoTextView(context);
        questionView.setText(questionModel.getQuestionText());
        questionView.setTextColor(LABEL_COLOR);
        questionView.setTextSize(LABEL_SIZE);
        questionView.setPadding(0, 2, 0, 2);
        questionView.setBackgroundResource(R.color.content_background);

        // Hidden until setWarning(true); it is placed before the question text in the header row.
        warningView = new ImageView(context);
        warningView.setVisibility(View.GONE);
        warningView.setImageDrawable(context.getResources().getDrawable(
                R.drawable.asterisk_orange));

        horizontalLayout.addView(warningView);
        horizontalLayout.addView(questionView);
        layout.addView(horizontalLayout);
    }

    public void setVisibility(int value) {
        layout.setVisibility(value);
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public LinearLayout getLayout() {
        return layout;
    }

    public int getWidgetId() {
        return widgetId;
    }

    /**
     * Replaces only the reference; views already added to the old layout stay there.
     */
    public void setLayout(LinearLayout layout) {
        this.layout = layout;
    }

    public QuestionModel getQuestionModel() {
        return questionModel;
    }

    public void setCallback(FinishEditingCallback callback) {
        this.callback = callback;
    }

    /**
     * No-op when no callback has been set.
     */
    public void finishEditingCallback() {
        if (callback != null) {
            callback.onFinishEditingCallback(this);
        }
    }

    public static void resetCurId() {
        curId = 1;
    }

    protected static int getCurId() {
        // Post-increment: returns the current value, then advances the counter.
        return curId++;
    }

    public void setWarning(boolean isWarning) {
        if (warningView != null) {
            if (isWarning) {
                warningView.setVisibility(View.VISIBLE);
            } else {
                warningView.setVisibility(View.GONE);
            }
        }
    }

    public abstract String getResponse();

    public abstract String getText();

    public abstract boolean isInputValid();

    public abstract void onSaveInstanceState(Bundle outState);

    public abstract void onRestoreInstanceState(Bundle savedInstaceState);
}
