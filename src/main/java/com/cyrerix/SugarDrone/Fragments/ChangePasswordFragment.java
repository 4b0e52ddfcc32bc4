/*
 * Lets the user change their password: the fields are checked locally, then the change runs on a
 * background task with a progress dialog and a result alert. evaluateRequirements checks the new
 * password for a length of 8 to 15, at least one non-letter, and both a lowercase and an uppercase
 * letter. It colours each requirement row and shows or hides the requirements panel.
 * changePassword runs these checks and then starts ChangePasswordAsync, which holds the fragment
 * weakly and calls back into it to show the progress dialog and the success or failure alert. The
 * task and dialog fields are shared by these callbacks and onDestroy.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyrerix.SugarDrone.Activities.JobResults;
import com.cyrerix.SugarDrone.Loaders.UserLoader;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;

public class ChangePasswordFragment extends CBFragment {

	/**
	 * Holds the latest task started by changePassword; onDestroy and the progress dialog's cancel
	 * listener both cancel it through this field.
	 */
	private ChangePasswordAsync changePasswordAsync;
	/**
	 * Created by showProgressDialog and dismissed when the task finishes and in onDestroy.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Holds whichever alert, success or failure, was shown last.
	 */
	private AlertDialog alert;
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A request still running when the screen only stops ends as usual: its alert is shown
		// and the progress dialog dismissed.
		if(changePasswordAsync != null) {
			// cancel(false) lets a running request finish but skips onPostExecute, so no alert is
			// shown on a destroyed fragment.
			changePasswordAsync.cancel(false);
		}
		// Dismissed and dropped so the dialog does not outlive the activity window.
		dismissProgressDialog();
		progressDialog = null;
	}
	
	/**
	 * Creates the fragment with no arguments, so the old password field starts empty unless
	 * arguments with "oldPassword" are set afterwards.
	 */
	public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.change_password, container, false);		
		
		Button submitButton = (Button) view.findViewById(R.id.forgot_password_submit);
		submitButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				changePassword();																
			}
		});
		
		Button cancelButton = (Button) view.findViewById(R.id.forgot_password_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				// Cancel returns to JobResults; CLEAR_TOP with SINGLE_TOP reuses an existing
				// JobResults instance and clears the activities above it instead of stacking a new
				// one.
				Intent intent = new Intent(getSherlockActivity(), JobResults.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				getSherlockActivity().startActivity(intent);							
			}
		});
		
		final EditText oldPasswordField = (EditText) view.findViewById(R.id.change_password_old_password);
		oldPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Submits on the keyboard's Done action or on a hardware Enter key-down; the event
				// is null for soft-keyboard actions, hence the null check. Returning true consumes
				// the action.
				if(actionId == EditorInfo.IME_ACTION_DONE || (event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					changePassword();
					handled = true;
				}
				return handled;
			}
		});
		
		final EditText newPasswordField = (EditText) view.findViewById(R.id.change_password_new_password);
		newPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Same rule as the old password field, so either field can submit the form.
				if(actionId == EditorInfo.IME_ACTION_DONE || (event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					changePassword();
					handled = true;
				}
				return handled;
			}
		});
		// A prefilled old password is shown unmasked, because the helper clears the field's
		// transformation method.
		populateFieldFromArgumentsGivenKey(oldPasswordField, "oldPassword");
		
		newPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Gaining focus shows the panel with failures in grey; losing focus marks failures
				// in the error colour and hides the panel only when every rule passes.
				evaluateRequirements(hasFocus, !hasFocus);
			}
		});
		
		newPasswordField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					
			@Override
			public void afterTextChanged(Editable editable) {
				// Each edit re-checks the rules with grey failures and keeps the panel visible.
				evaluateRequirements(true, false);
			}
		});
		
		ToggleButton showOldPasswordButton = (ToggleButton) view.findViewById(R.id.show_old_password);
		showOldPasswordButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				SocratesApp.logFlurry("Change Password - Show Old Password Clicked");
				// The checked state switches between visible and masked password input while
				// keeping text input.
				if(isChecked) {
					oldPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					oldPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				
				// set cursor to end of text
				oldPasswordField.setSelection(oldPasswordField.getText().length());
			}
		});
		
		ToggleButton showNewPasswordButton = (ToggleButton) view.findViewById(R.id.show_new_password);
		showNewPasswordButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				SocratesApp.logFlurry("Change Password - Show New Password Clicked");
				if(isChecked) {
					newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				
				// set cursor to end of text
				newPasswordField.setSelection(newPasswordField.getText().length());
			}
		});
		
		return view;
	}
	
	/**
	 * Returns true only when the arguments hold a non-empty value for the key and it was placed in
	 * the field.
	 */
	private boolean populateFieldFromArgumentsGivenKey(EditText textField, String keyName) {
		Bundle args = getArguments();
		if(args != null) {
			String textValue = args.getString(keyName);
			if(!Utility.isStringNullOrEmpty(textValue)) {
				textField.setText(textValue);
				textField.setTransformationMethod(null);
				return true;
			}			
		}
		return false;
	}
	
	@SuppressWarnings("deprecation")
	private boolean evaluateRequirements(boolean passwordFieldHasFocus, boolean failWithErrorColor) {
		boolean failedValidation = false;
						
		View passwordRequirementContainer = getView().findViewById(R.id.change_password_requirement_container);
		TextView passwordRequirementLowercaseAndUppercase = (TextView) getView().findViewById(R.id.change_password_requirement_lowercase);
		TextView passwordRequirementLength = (TextView) getView().findViewById(R.id.change_password_requirement_length);
		TextView passwordRequirementNumberOrSymbol = (TextView) getView().findViewById(R.id.change_password_requirement_number_or_symbol);
		EditText passwordField = (EditText) getView().findViewById(R.id.change_password_new_password);
		
		String password = passwordField.getText().toString(); 
		
		Resources resources = SocratesApp.getAppResources();
		// Failing rows turn red only when failWithErrorColor is set; otherwise they keep the grey
		// passing colour and differ only by the missing check mark.
		int failureColor = failWithErrorColor ? R.color.error : R.color.disabled_text;
		
		// Both ends are inclusive: lengths 8 and 15 pass, and lengths 7 and 16 fail.
		if(password.length() < 8 || password.length() > 15) {
			passwordRequirementLength.setTextColor(resources.getColor(failureColor));
			passwordRequirementLength.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);	
			failedValidation = true;
		} else {
			passwordRequirementLength.setTextColor(resources.getColor(R.color.disabled_text));
			passwordRequirementLength.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_check_buttonless_on, 0, 0, 0);			
		}
		
		// The empty-length test is needed because StringUtils.isAlpha returns false for an empty
		// string, so an empty password would otherwise pass this rule.
		if (password.length() == 0 || StringUtils.isAlpha(password)) {
			passwordRequirementNumberOrSymbol.setTextColor(resources.getColor(failureColor));
			passwordRequirementNumberOrSymbol.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			failedValidation = true;
		} else {
			passwordRequirementNumberOrSymbol.setTextColor(resources.getColor(R.color.disabled_text));
			passwordRequirementNumberOrSymbol.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_check_buttonless_on, 0, 0, 0);
		}

		// String.matches must match the whole string, so each character class is wrapped in ".*"
		// to find it anywhere.
		if (!(password.matches(".*[a-z].*") && password.matches(".*[A-Z].*"))) {
			passwordRequirementLowercaseAndUppercase.setTextColor(resources.getColor(failureColor));
			passwordRequirementLowercaseAndUppercase.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			failedValidation = true;
		} else {
			passwordRequirementLowercaseAndUppercase.setTextColor(resources.getColor(R.color.disabled_text));
			passwordRequirementLowercaseAndUppercase.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_check_buttonless_on, 0, 0, 0);
		}
	
		// The panel is hidden only when every rule passes and the field is not focused.
		passwordRequirementContainer.setVisibility((failedValidation || passwordFieldHasFocus) ? View.VISIBLE : View.GONE);
		
		return !failedValidation;
	}
	
	/**
	 * Checks run in order: an empty old password is reported first, then a new password that
	 * breaks the rules; only then is a task started.
	 */
	private void changePassword() {
		SocratesApp.logFlurry("Change Password - Submit");

		String oldPassword = ((EditText) getView().findViewById(R.id.change_password_old_password)).getText().toString();
		String newPassword = ((EditText) getView().findViewById(R.id.change_password_new_password)).getText().toString();		
		
		if(Utility.isStringNullOrEmpty(oldPassword)) {
			SocratesApp.logFlurry("Change Password - User Did Not Enter Old Password");
			showFailureAlert(getSherlockActivity(), getString(R.string.change_password_enter_old_password));
			return;
		}
		
		// Passing false for focus and true for the error colour shows the panel, with red rows,
		// only when a rule fails.
		boolean requirementsErrors = !evaluateRequirements(false, true);
		if(requirementsErrors) {
			SocratesApp.logFlurry("Change Password - Password Does Not Meet Requirements");
			showFailureAlert(getSherlockActivity(), getString(R.string.su_bad_password));
			return;
		}
		
		// Each submit creates a new task, and the field now points to it.
		changePasswordAsync = new ChangePasswordAsync(this, oldPassword, newPassword);
		changePasswordAsync.execute();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	private void dismissProgressDialog(){
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	private void showProgressDialog(final String message){		
		// A new dialog is built only when none is showing, so repeated calls do not stack dialogs.
		if(progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(getSherlockActivity());
			progressDialog.setMessage(message);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
	
				@Override
				public void onCancel(DialogInterface dialog) {
					if(changePasswordAsync != null) {
						SocratesApp.log("User cancelling change password async task");
						// cancel(true) also interrupts the background thread, and onPostExecute is
						// skipped, so no result alert appears.
						changePasswordAsync.cancel(true);
					}
				}
			});
			progressDialog.show();
		}
	}
	
	private void showSuccessAlert(Context context, String message) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setMessage(message);
		alertBuilder.setPositiveButton(SocratesApp.getAppResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming success goes to JobResults with the same flags as the cancel button.
				Intent intent = new Intent(getSherlockActivity(), JobResults.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				getSherlockActivity().startActivity(intent);
				dialog.dismiss();
			}
		});
		
		alert = alertBuilder.create();
		alert.show();
	}
	
	private void showFailureAlert(Context context, String message) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setMessage(message);
		alertBuilder.setPositiveButton(SocratesApp.getAppResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A failure alert only closes, which leaves the fields as entered for another try.
				dialog.cancel();
			}
		});
		
		alert = alertBuilder.create();
		alert.show();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * A static nested class with a WeakReference, so a running task does not keep the fragment
	 * alive; each UI callback checks that the fragment and its activity still exist.
	 */
	private static class ChangePasswordAsync extends AsyncTask<Void, Void, Boolean> {
		private WeakReference<ChangePasswordFragment> caller;
		private String oldPassword;
		private String newPassword;
		
		public ChangePasswordAsync(ChangePasswordFragment caller, String oldPassword, String newPassword) {
			this.caller = new WeakReference<ChangePasswordFragment>(caller);
			this.oldPassword = oldPassword;
			this.newPassword = newPassword;
		}
		
		@Override
		protected  Boolean doInBackground(Void... params) {
			// doInBackground cannot touch views, so publishing progress at once makes
			// onProgressUpdate show the progress dialog on the main thread.
			this.publishProgress();
			// If checkAndLoadUser returns false, the task returns false without calling
			// UserLoader, which produces the failure alert.
			return SocratesApp.checkAndLoadUser(SocratesApp.getContext()) ? UserLoader.changePassword(SocratesApp.USER.getExternalId(), oldPassword, newPassword) : false;
		}
		
		@Override
		protected void onProgressUpdate(Void... params) {
			ChangePasswordFragment fragment = caller.get();
			if(fragment == null || fragment.getSherlockActivity() == null) {
				return;
			}
			
			// showProgressDialog does nothing while a dialog is showing, so dismissing first makes
			// sure a dialog with this message appears.
			fragment.dismissProgressDialog();
			fragment.showProgressDialog(SocratesApp.getAppResources().getString(R.string.change_password_changing));
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			ChangePasswordFragment fragment = caller.get();
			// If the fragment has been collected or detached from its activity, nothing is shown.
			if(fragment == null || fragment.getSherlockActivity() == null) {
				return;
			}
			
			if(success) {
				fragment.showSuccessAlert(fragment.getSherlockActivity(), SocratesApp.getAppResources().getString(R.string.change_password_success));
			} else {
				fragment.showFailureAlert(fragment.getSherlockActivity(), SocratesApp.getAppResources().getString(R.string.change_password_failure));
			}
			// The progress dialog is dismissed after the result alert is shown.
			fragment.dismissProgressDialog();
		}
	}
}
