package com.cyrerix.SugarDrone.Components;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.cyrerix.SugarDrone.Adapters.AnswerModelListAdapter;
import com.cyrerix.SugarDrone.Models.AnswerModel;
import com.cyrerix.SugarDrone.Models.QuestionModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.util.List;

/**
 * TextAreaDialog with a spinner of stored answers. Picking one replaces the field's text with that
 * answer's display text; the spinner's own first report does so only while the field is empty.
 */
public class TextAreaSpinnerDialog extends TextAreaDialog {
    ArrayAdapter<AnswerModel> coverLetterAdapter;
    List<AnswerModel> answers;
    int selectedIndex = -1;
    boolean isFirstLayout = true;

    public TextAreaSpinnerDialog(Context context, String subtitle, List<AnswerModel> myanswers) {
        super(context, subtitle, R.layout.text_area_spinner);
        this.answers = myanswers;

        // A null list hides the spinner. The context must be an Activity because the adapter is
        // built with a cast.
        if (answers != null && answers.size() >= 0) {
            coverLetterAdapter = new AnswerModelListAdapter((Activity) context, myanswers);
            Spinner spinner = (Spinner) findViewById(R.id.ta_selection_spinner);
            spinner.setAdapter(coverLetterAdapter);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // The spinner reports its first item once it is first laid out. Text the field
                    // already holds then (set by the caller or typed) is kept, and only a pick
                    // replaces it.
                    if (isFirstLayout) {
                        isFirstLayout = false;
                        if (!Utility.isStringNullOrEmpty(getText()))
                            return;
                    }
                    // Read from the answers list at event time, so after updateQuestionModel
                    // positions map to the new list.
                    selectedIndex = position;
                    ((EditText)findViewById(R.id.ta_text)).setText(answers.get(position).getDisplayAnswerText());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }

            });
        } else
            findViewById(R.id.ta_selection_spinner).setVisibility(View.GONE);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Only moves the spinner; selectedIndex changes only when the spinner's listener fires.
     */
    public void setSelectedIndex(int index) {
        Spinner spinner = ((Spinner) findViewById(R.id.ta_selection_spinner));
        if (spinner != null) {
            spinner.setSelection(index);
        }
    }

    public void updateQuestionModel(QuestionModel questionModel) {
        this.answers = questionModel.getAnswers();
        // When the spinner was hidden there is no adapter, so only the answers list is replaced.
        if (coverLetterAdapter != null) {
            coverLetterAdapter.clear();
            for(AnswerModel answer : answers)
                coverLetterAdapter.add(answer);
        }
    }
}
