/*
 * Date question widget: a text field whose click opens a DatePickerDialog. Picking a date writes
 * it in short form into the field and reports the finished edit. The answer is whatever text the
 * field holds.
 */
package com.cyrerix.SugarDrone.Components.Forms;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyrerix.SugarDrone.Models.QuestionModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.Utils.DateConvert;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.util.Date;

public class FormDatePicker extends FormWidget{

	/**
	 * Starts as the current date, so the dialog opens on today and the hint shows today's date as
	 * an example.
	 */
	private Date date = new Date();
	private EditText textField;
	private DatePickerDialog dateDialog;

	public FormDatePicker(Context context, QuestionModel questionModel) {
		super(context, questionModel);
		
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker dialog, int year, int month, int dayOfMonth) {
				// Date counts years from 1900 and months from 0, as DatePicker does. For example,
				// 2024 is stored as 124. The day goes to 1 first, so a held 31st (or Feb 29) cannot
				// roll the new month or year over into the next month.
				date.setDate(1);
				date.setYear(year - 1900);
				date.setMonth(month);
				date.setDate(dayOfMonth);
				textField.setText(DateConvert.ToShortString(date));
				// Reported after the text is set, so the parent sees the new value.
				finishEditingCallback();
			}
		};
		// getYear counts from 1900, so 1900 is added back for the dialog, and the month stays
		// zero-based for both.
		dateDialog = new DatePickerDialog(context, listener,date.getYear() + 1900, date.getMonth(), date.getDate());
		
		textField = new EditText(context);
		textField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		textField.setHint(context.getString(R.string.example) +" : "+DateConvert.ToShortString(date));
		
		textField.setId(getCurId());
		textField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dateDialog.show();
			}
		});
		layout.addView(textField);
		
		
	}

	@Override
	public String getResponse() {
		return textField.getText().toString();
	}

	@Override
	public String getText() {
		return getResponse();
	}

	@Override
	public boolean isInputValid() {
		// Optional questions always pass. Required ones need non-empty field text.
		return (!questionModel.getIsRequired() || !Utility
				.isStringNullOrEmpty(getResponse()));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		
	}

}
