/*
 * Drop-down widget for questions whose answer is chosen from a list. Adapter positions line up
 * with the question's answer list because both are filled in the same order. Selection is read
 * back as that answer's ID or text. Any selection change reports a finished edit.
 */
package com.cyrerix.SugarDrone.Components.Forms;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.cyrerix.SugarDrone.Models.AnswerModel;
import com.cyrerix.SugarDrone.Models.QuestionModel;
import com.cyrerix.SugarDrone.R;

/*
 * Currently this only supports questionModel.getExpectResponseFormat() == AnswerID
 */
public class FormSpinner extends FormWidget {

	private Spinner spinner;
	protected ArrayAdapter<String> adapter;

	public FormSpinner(Context context, QuestionModel questionModel, String defaultAnswer) {
		super(context, questionModel);

		// extract values from questionModel object
		spinner = new Spinner(context);
		spinner.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
		
		spinner.setAdapter(adapter);
		spinner.setId(getCurId());
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				finishEditingCallback();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		
		// Ends as the index of the last answer whose ID equals defaultAnswer, or 0 if none does.
		// For example, answer IDs A, B, C with saved answer "B" select index 1.
		int defaultSelection = 0;

		if (questionModel.getAnswers() != null) {
			for (int i = 0; i < questionModel.getAnswers().size(); i++) {
				AnswerModel answer = questionModel.getAnswers().get(i);
				adapter.add(answer.getAnswerText());
				if (answer.getAnswerID().equals(defaultAnswer))
				{
					defaultSelection = i;
				}
			}
		}
		
		layout.addView(spinner);
		
		// Set after all items are added, so the index exists in the adapter.
		spinner.setSelection(defaultSelection);
	}

	@Override
	public String getResponse() {

		int index = spinner.getSelectedItemPosition();
		// The position indexes the question's answer list directly. A position of -1, meaning
		// nothing is selected, gives "".
		return (index >= 0) ? questionModel.getAnswers().get(index).getAnswerID() : "";
	}

	@Override
	public String getText() {
		int index = spinner.getSelectedItemPosition();
		return (index >= 0) ? questionModel.getAnswers().get(index).getAnswerText() : "";
	}

	@Override
	public boolean isInputValid() {
		// return false if it is required and nothing is selected
		return (!questionModel.getIsRequired() || spinner
				.getSelectedItemPosition() >= 0);
	}

	/**
	 * Swaps in the new answers and refills the adapter in the same order, keeping
	 * position-to-answer lookups in step. The selection is not set again here.
	 */
	public void updateQuestionModel(QuestionModel questionModel) {
		this.questionModel.setAnswers(questionModel.getAnswers());
		adapter.clear();
		for (AnswerModel answer : questionModel.getAnswers()) {
			adapter.add(answer.getAnswerText());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			// The key is prefixed with the widget id so several spinners can share one Bundle. Any
			// exception is swallowed and nothing is saved.
			outState.putInt(getWidgetId() + "_selectedIndex", spinner.getSelectedItemPosition());
		} catch (Exception e) {}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
			// Bundle.getInt gives 0 when the key is absent, so a missing entry selects the first
			// item.
			int position = savedInstanceState.getInt(getWidgetId() + "_selectedIndex");
			spinner.setSelection(position);
		} catch (Exception e) {}
	}

}
