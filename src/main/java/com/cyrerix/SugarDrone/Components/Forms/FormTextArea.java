/*
 * Text answer widget shown as a single-line, read-only field that opens a TextAreaDialog when
 * touched or typed into. Pressing OK in the dialog copies its text to the field and to the stored
 * response, then notifies the optional parent callback and the widget's own callback. The dialog
 * is built on first use and reused after that. When given a parent layout, the field is placed in
 * that row instead of the widget's own layout.
 */
package com.cyrerix.SugarDrone.Components.Forms;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyrerix.SugarDrone.Components.TextAreaDialog;
import com.cyrerix.SugarDrone.Models.ApplicationQuestionType;
import com.cyrerix.SugarDrone.Models.QuestionModel;
import com.cyrerix.SugarDrone.Utils.Utility;

/*
 * supports questionModel.getExpectResponseFormat() == Text1000 && Text5000
 * 
 * Consists of a textview which when clicked will bring up a dialog with
 * appropriate text area
 * 
 * also supports an optional callback from parent widget after finish editing
 */
public class FormTextArea extends FormWidget {

	private EditText textField;
	private Context context;
	private TextAreaDialog dialog;

	private String title;
	private String text;
	private FinishEditingCallback myCallback;

	public FormTextArea(Context context, QuestionModel questionModel,
			String title) {
		this(context, questionModel, title, null, null);
	}

	public FormTextArea(final Context context, final QuestionModel questionModel, String title,
			LinearLayout myLayout, FinishEditingCallback myCallback) {
		super(context, questionModel);

		this.context = context;
		this.title = title;
		this.myCallback = myCallback;

		textField = new EditText(context);
		
		textField.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// Without a key listener the field cannot be edited in place, and text changes only
		// through the dialog.
		textField.setKeyListener(null);
		textField.setEllipsize(TextUtils.TruncateAt.END);
		textField.setSingleLine(true);
		textField.setId(getCurId());
		textField.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Opens the dialog only on finger-up while it is hidden. Other events return false
				// so normal touch handling still runs.
				if (event.getAction() == MotionEvent.ACTION_UP
						&& !getDialog().isShowing()) {
					view.requestFocus();
					getDialog().show();
				} else {
					return false;
				}

				return true;
			}
		});
	
		textField.setOnKeyListener(new View.OnKeyListener ()
		{

			@Override
			public boolean onKey(View view, int actionId, KeyEvent event) {
				// Any key except Back opens the dialog and appends that key's display label, so
				// the first typed character is kept. Returning false leaves the key event
				// unconsumed.
				if(!getDialog().isShowing() && actionId != KeyEvent.KEYCODE_BACK)
				{
					getDialog().show();
					if(getDialog().getTextArea() != null)
					{
						getDialog().getTextArea().append(event.getDisplayLabel()+"");
					}
				}
				return false;
			}

		});
		if (myLayout == null) {
			layout.addView(textField); // everything goes into one single
										// vertical linear layout
		} else {
			// in this case, the widget is a sub widget of a composite widget,
			// therefore the parent takes care of adding it to the layout.
			LinearLayout.LayoutParams tmpParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The width of 0 with weight 0.8 gives the field 80% of the parent row's spare width.
			tmpParam.weight = 0.8f;
			myLayout.addView(textField, tmpParam);
		}
	}

	private TextAreaDialog constructDialog() {
		String hint;
		// Basic questions get an empty hint. All others show the question text as the hint.
		if (questionModel.getQuestionType() == ApplicationQuestionType.Basic) {
			hint = "";
		}
		else {
			hint = questionModel.getQuestionText();
		}
		final TextAreaDialog mydialog = new TextAreaDialog(context, hint);
		mydialog.setTitle(title);
		mydialog.setOnOkClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// On OK the stored response, the field and both callbacks are updated, with the
				// parent's callback running before the widget's own.
				text = mydialog.getText();
				if (textField != null) {
					textField.setText(text);
				}
				if (myCallback != null) {
					myCallback.onFinishEditingCallback(FormTextArea.this);
				}
				finishEditingCallback();
				mydialog.dismiss();
			}
		});
		mydialog.setOnCancelClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mydialog.dismiss();
			}
		});

		// Prefills from the field only when the dialog is built. Because the dialog is cached,
		// this happens on first use only.
		if (!Utility.isStringNullOrEmpty(getText())) {
			mydialog.setText(getText());
		}

		return mydialog;
	}

	/**
	 * Builds the dialog lazily on the first call and returns the same instance after that.
	 */
	public TextAreaDialog getDialog() {
		if (dialog == null) {
			dialog = constructDialog();
		}
		return dialog;
	}

	public void setDialog(TextAreaDialog dialog) {
		this.dialog = dialog;
	}

	EditText getTextField() {
		return this.textField;
	}

	@Override
	public String getResponse() {
		// The text confirmed by the last OK, or copied from the field on restore. It is null
		// before either happens, while getText reads the field directly.
		return text;
	}

	@Override
	public String getText() {
		return getTextField().getText().toString();
	}

	@Override
	public boolean isInputValid() {
		return (!questionModel.getIsRequired() || !Utility
				.isStringNullOrEmpty(getResponse()));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
			// Copies the restored field text into text so getResponse matches what the field
			// shows.
			text = textField.getText().toString();
		} catch (Exception e) {
			
		}
	}

}
