/*
 * Text area whose edit dialog offers both the question's answer list and free text. The dialog's
 * selected index and current text decide the response type: if the text still equals the selected
 * answer's display text, the response is that answer's ID, otherwise it is the typed text. The OK
 * listener copies the chosen value into the text field and then notifies the finish-editing
 * callback.
 */
package com.cyrerix.SugarDrone.Components.Forms;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.cyrerix.SugarDrone.Components.TextAreaSpinnerDialog;
import com.cyrerix.SugarDrone.Models.QuestionModel;
import com.cyrerix.SugarDrone.Utils.Utility;

public class FormTextAreaSpinnerCombo extends FormTextArea {
    public enum Type {
        DID, // Response type is the ID of the selected answer
        Text
        // Response type is the text of the user input
    }

    TextAreaSpinnerDialog myDialog;

    public FormTextAreaSpinnerCombo(Context context,
            QuestionModel myquestionModel,
            String title,
            String displayText) {
        super(context, myquestionModel, title);

        myDialog = new TextAreaSpinnerDialog(context, displayText, myquestionModel.getAnswers());
        myDialog.setTitle(title);
        super.setDialog(myDialog);

        myDialog.setOnOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getTextField() != null) {
                    String text;
                    // For a matched answer the field shows its answer text, which can differ from
                    // the display text used for matching.
                    if (getResponseType() == Type.DID) {
                        text = questionModel.getAnswers()
                                .get(myDialog.getSelectedIndex())
                                .getAnswerText();
                    } else {
                        text = myDialog.getText();
                    }
                    getTextField().setText(text);
                }
                // Called even when there is no text field, so listeners still hear about the OK.
                finishEditingCallback();
                myDialog.dismiss();
            }

        });
        myDialog.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
    }

    /**
     * Example: with answers Yes and No, index 1 selected and dialog text "no", the type is DID;
     * editing the text to "nope" gives Text. An index of -1 or one past the answer list also gives
     * Text.
     */
    public Type getResponseType() {
        Type type = Type.Text;

        int selectedIndex = myDialog.getSelectedIndex();

        if(selectedIndex > -1 &&
                questionModel != null &&
                questionModel.getAnswers().size() > selectedIndex &&
                questionModel.getAnswers().get(selectedIndex).getDisplayAnswerText() != null &&
                questionModel.getAnswers().get(selectedIndex).getDisplayAnswerText().equalsIgnoreCase(myDialog.getText())) {
            type = Type.DID;
        }

        return type;
    }

    @Override
    public String getResponse() {
        // Either the selected answer's ID or the text the user typed
        return getResponseType() == Type.DID ? questionModel.getAnswers()
                .get(myDialog.getSelectedIndex())
                .getAnswerID()
                : myDialog.getText();
    }

    @Override
    public String getText() {
        return myDialog.getText();
    }

    @Override
    public boolean isInputValid() {
        // Valid when the question is optional, or when the response sent is non-empty: the
        // selected answer while the text still matches it, otherwise the typed text.
        return !questionModel.getIsRequired() ||
                !Utility.isStringNullOrEmpty(getResponse());
    }

    /**
     * Only the answers are copied into the existing model; the dialog receives the new model so
     * its list matches.
     */
    public void updateQuestionModel(QuestionModel questionModel) {
        this.questionModel.setAnswers(questionModel.getAnswers());
        myDialog.updateQuestionModel(questionModel);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the selected index is saved; the typed text is not.
        try {
            outState.putInt(getWidgetId() + "_selectedIndex",
                    myDialog.getSelectedIndex());
        } catch (Exception e) {
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            try {
                // Bundle.getInt returns 0 when the key is absent, so a missing entry selects the
                // first answer.
                int selectedIndex = savedInstanceState.getInt(getWidgetId()
                        + "_selectedIndex");
                myDialog.setSelectedIndex(selectedIndex);
            } catch (Exception e) {
            }
        }
    }
}
