/*
 * Two-state toggle that maps the question's first answer to checked and its second to unchecked,
 * and reports the matching answer ID. Each change fires the finish-editing callback, and every
 * state counts as valid.
 */
package com.cyrerix.SugarDrone.Components.Forms;

import android.content.Context;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.cyrerix.SugarDrone.Models.QuestionModel;

public class FormToggle extends FormWidget {
    private ToggleButton toggleButton;

    public FormToggle(Context context, QuestionModel questionModel) {
        super(context, questionModel);

        toggleButton = new ToggleButton(context);
        // Needs at least two answers; get(1) throws otherwise.
        toggleButton.setTextOn(questionModel.getAnswers().get(0).getAnswerText());
        toggleButton.setTextOff(questionModel.getAnswers().get(1).getAnswerText());
        // Set before the listener is attached, so construction fires no callback; an untouched
        // toggle answers with the second answer's ID.
        toggleButton.setChecked(false);
        toggleButton.setId(getCurId());
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton btn, boolean isCheck) {
                finishEditingCallback();
            }
        });

        layout.addView(toggleButton);
    }

    public String getResponse() {
        return toggleButton.isChecked() ?
                questionModel.getAnswers().get(0).getAnswerID() :
                questionModel.getAnswers().get(1).getAnswerID();
    }

    public String getText() {
        return getResponse();
    }

    @Override
    public boolean isInputValid() {
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstaceState) {

    }
}
