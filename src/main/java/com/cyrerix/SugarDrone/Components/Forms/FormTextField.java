/*
 * Single-line text input whose keyboard type and length limit come from the question's expected
 * response format, with extra keyboard hints for the applicant email and name questions. The
 * response is the raw field text, and the IME Done or Next action triggers the finish-editing
 * callback.
 */
package com.cyrerix.SugarDrone.Components.Forms;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrerix.SugarDrone.Models.ApplicationExpectedResponseFormat;
import com.cyrerix.SugarDrone.Models.QuestionModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.Utils.Utility;

public class FormTextField extends FormWidget {
    private EditText textField;

    public FormTextField(Context context, QuestionModel questionModel, String defaultAnswer) {
        super(context, questionModel);
        textField = new EditText(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textField.setLayoutParams(params);
        textField.setSingleLine(true);
        // Takes the next value from the shared counter, so the view id differs from this widget's
        // own id.
        textField.setId(getCurId());

        if (questionModel.getExpectResponseFormat() == ApplicationExpectedResponseFormat.Numerical) {
            textField.setInputType(InputType.TYPE_CLASS_NUMBER);
            textField.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (questionModel.getExpectResponseFormat() == ApplicationExpectedResponseFormat.Text2) {
            textField.setHint(context.getString(R.string.example) + " : " + context.getString(R.string.hostcountry));
            // Text2 allows two characters and shows a host-country example hint.
            textField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        } else {
            // Other formats take their limit from the digits after the fourth character of the
            // format's string form: a form such as "Text50" gives 50, and any parse failure or
            // too-short string keeps 200.
            int charLimit = 200;
            try {
                charLimit = Integer.parseInt(questionModel.getExpectResponseFormat().toString().substring(4));
            } catch (Exception ex) {
                //Do nothing - default is chosen
            }

            textField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(charLimit)});
        }

        textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT) {
                    finishEditingCallback();
                }
                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }
        });

        // Runs after the format branch, so for these question IDs the input type set here replaces
        // any set above; the length filters stay.
        if(questionModel.getQuestionID().equals("ApplicantEmail")) {
            textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        } else if(questionModel.getQuestionID().equals("ApplicantName")) {
            textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                    | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        }

        textField.setText(defaultAnswer);

        layout.addView(textField);
    }

    public String getResponse() {
        return textField.getText().toString();
    }

    public String getText() {
        return getResponse();
    }

    @Override
    public boolean isInputValid() {
        // Optional questions are always valid; required ones need non-empty text.
        return !questionModel.getIsRequired() || !Utility.isStringNullOrEmpty(getResponse());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }
}
