/*
 * Runs the sign-up screen: it builds a form whose country spinner is filled from the device's
 * locales, checks the password live against three rules, and on submit starts an AsyncTask that
 * turns the postal code into a city and state with Geocoder and registers through UserLoader. On
 * success the task stores the user and opens AddResume, and on failure it shows an alert. The
 * fragment and the task share authAsync and authProgressDialog. The country maps are filled in
 * onCreateView and read by sendRegistration, so the view must be created before anything is
 * submitted.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cyrerix.SugarDrone.Activities.AddResume;
import com.cyrerix.SugarDrone.Loaders.UserLoader;
import com.cyrerix.SugarDrone.Models.UserModel;
import com.cyrerix.SugarDrone.Models.UserRegistrationModel;
import com.cyrerix.SugarDrone.Models.UserRegistrationModel.Error;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.Service.UpdateSubscriptionsToCBPushNotificationService;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.AppPreferences;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class SignUpFragment extends CBFragment {
	/**
	 * Created by AuthAsync.onProgressUpdate and closed by dismissProgressDialog, so a null or
	 * hidden dialog is tolerated everywhere it is used.
	 */
	private ProgressDialog authProgressDialog;
	/**
	 * The sorted spinner list, built in onCreateView. Spinner positions index into this list, so
	 * the default selection is computed only after sorting.
	 */
	private List<String> countryNames = null;
	/**
	 * Maps a display name to a lowercase country code; sendRegistration reads it to turn the
	 * selected spinner item into the code sent with the registration.
	 */
	private HashMap<String, String> countryNamesToCodes = null;
	private HashMap<String, String> countryCodesToNames = null;
	/**
	 * Holds only the task started most recently by sendRegistration, and that is the only task
	 * that onPause and onDestroy can cancel.
	 */
	private AuthAsync authAsync;

	@Override
	public void onPause() {
		super.onPause();

		// cancel(true) interrupts the worker thread; AsyncTask then skips onPostExecute, so a
		// cancelled task never touches the UI.
		if (authAsync != null) {
			authAsync.cancel(true);
		}

		dismissProgressDialog();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (authAsync != null) {
			// cancel(false) marks the task as cancelled without interrupting it; doInBackground
			// still sees isCancelled() after the register call returns.
			authAsync.cancel(false);
		}
		authProgressDialog = null;
	}

	public static SignUpFragment newInstance() {
		return new SignUpFragment();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		final View rootView = inflater.inflate(R.layout.sign_up, container, false);

		final EditText zip = (EditText) rootView.findViewById(R.id.su_zip);
		zip.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Either the keyboard's Done action or a hardware Enter key-down submits the form;
				// returning true consumes the event.
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					sendRegistration();
					return true;
				}

				return false;
			}
		});

		final Spinner country = (Spinner) rootView.findViewById(R.id.su_country);
		countryNames = new ArrayList<String>();
		countryNamesToCodes = new HashMap<String, String>();
		countryCodesToNames = new HashMap<String, String>();

		final String currentCountry = Utility.getCountryCodeForHostSite(Utility.getDeviceHostSite());

		int defaultCountry = -1;

		final Locale[] locales = Locale.getAvailableLocales();
		// Several locales can share one country, and a language-only locale has an empty display
		// country. Names are therefore deduplicated, and the first code seen for a name is the one
		// mapped.
		for (final Locale locale : locales) {
			final String countryName = locale.getDisplayCountry();
			final String countryCode = locale.getCountry().toLowerCase();

			if (countryName.trim().length() > 0 && !countryNames.contains(countryName)) {
				countryNames.add(countryName);
				countryNamesToCodes.put(countryName, countryCode);
				countryCodesToNames.put(countryCode, countryName);
			}
		}

		Collections.sort(countryNames);

		// Lowercased because the keys in countryCodesToNames were stored with lowercase codes.
		final String currentCountryName = countryCodesToNames.get(currentCountry.toLowerCase());

		// -1 stays the default when no country matches
		if (!Utility.isStringNullOrEmpty(currentCountryName)) {
			// The loop does not break, so if several names match case-insensitively, the last
			// index wins.
			for (int i = 0; i < countryNames.size(); i++) {
				if (currentCountryName.toLowerCase().equals(countryNames.get(i).toLowerCase())) {
					defaultCountry = i;
				}
			}
		}

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getSherlockActivity(), android.R.layout.simple_spinner_item,
				countryNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		country.setAdapter(adapter);

		country.setSelection(defaultCountry);

		final Button submitButton = (Button) rootView.findViewById(R.id.su_submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				sendRegistration();
			}
		});

		final EditText passwordField = (EditText) rootView.findViewById(R.id.su_password);
		passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View view, final boolean hasFocus) {
				// While the field has focus the panel stays visible with muted colours; when focus
				// leaves, any rule that is not met is shown in the error colour.
				evaluateRequirements(hasFocus, !hasFocus);
			}
		});
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					sendRegistration();
					return true;
				}

				return false;
			}
		});
		passwordField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before,
					final int count) {
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count,
					final int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				// Each edit re-runs the checks with muted failure colours and keeps the panel
				// visible while the user types.
				evaluateRequirements(true, false);
			}
		});

		final ToggleButton showPasswordButton = (ToggleButton) rootView.findViewById(R.id.show_password);
		showPasswordButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
				SocratesApp.logFlurry("Sign Up - Show Password Clicked");

				if (isChecked) {
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}

				// Puts the cursor back at the end of the text after the input type switches
				// between hidden and visible.
				passwordField.setSelection(passwordField.getText().length());
			}
		});

		return rootView;
	}

	/**
	 * Checks three rules, updates each rule's colour and check icon, and returns true only if all
	 * three pass. The length rule assigns meetsRequirements outright and the next two can only
	 * clear it, so it must stay first. For example, "Abcdefg1" passes: it has 8 characters,
	 * contains '1', which is not a letter, and has both 'b' and 'A'. "abcdefgh1" fails because it
	 * has no uppercase letter. A passed rule always uses disabled_text with the check drawable.
	 */
	private boolean evaluateRequirements(boolean keyboardVisible, boolean alwaysShowWarnings) {
		final View passwordRequirementContainer = getView().findViewById(R.id.su_password_requirement_container);
		final TextView passwordRequirementLowercaseAndUppercase = (TextView) getView().findViewById(R.id.su_password_requirement_lowercase);
		final TextView passwordRequirementLength = (TextView) getView().findViewById(R.id.su_password_requirement_length);
		final TextView passwordRequirementNumberOrSymbol = (TextView) getView().findViewById(R.id.su_password_requirement_number_or_symbol);
		final EditText passwordField = (EditText) getView().findViewById(R.id.su_password);
		final String password = passwordField.getText().toString();
		boolean meetsRequirements = false;
		final Resources resources = SocratesApp.getAppResources();
		// alwaysShowWarnings picks the error colour for rules that are not met; otherwise they
		// look the same as passed rules, only without the check icon.
		final int failureColor = alwaysShowWarnings ? R.color.error : R.color.disabled_text;

		// Lengths from 8 to 15 inclusive pass, so 16 characters fail.
		if (password.length() >= 8 && password.length() <= 15) {
			meetsRequirements = true;
			passwordRequirementLength.setTextColor(resources.getColor(R.color.disabled_text));
			passwordRequirementLength.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_check_buttonless_on, 0, 0, 0);
		} else {
			meetsRequirements = false;
			passwordRequirementLength.setTextColor(resources.getColor(failureColor));
			passwordRequirementLength.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		// StringUtils.isAlpha is true only when every character is a letter, so any digit, symbol
		// or space passes this rule. The length test rules out an empty password.
		if (password.length() != 0 && (!StringUtils.isAlpha(password))) {
			meetsRequirements = meetsRequirements && true;
			passwordRequirementNumberOrSymbol.setTextColor(resources.getColor(R.color.disabled_text));
			passwordRequirementNumberOrSymbol.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_check_buttonless_on, 0, 0, 0);
		} else {
			meetsRequirements = false;
			passwordRequirementNumberOrSymbol.setTextColor(resources.getColor(failureColor));
			passwordRequirementNumberOrSymbol.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		// The character classes are ASCII only, so accented letters count toward neither case.
		if (password.matches(".*[a-z].*") && password.matches(".*[A-Z].*")) {
			meetsRequirements = meetsRequirements && true;
			passwordRequirementLowercaseAndUppercase.setTextColor(resources.getColor(R.color.disabled_text));
			passwordRequirementLowercaseAndUppercase.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_check_buttonless_on, 0, 0, 0);
		} else {
			meetsRequirements = false;
			passwordRequirementLowercaseAndUppercase.setTextColor(resources.getColor(failureColor));
			passwordRequirementLowercaseAndUppercase.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		// The panel hides only when every rule passes and the keyboard is treated as hidden.
		passwordRequirementContainer.setVisibility(meetsRequirements && !keyboardVisible ? View.GONE : View.VISIBLE);

		return meetsRequirements;
	}

	private void dismissProgressDialog() {
		if (authProgressDialog != null && authProgressDialog.isShowing()) {
			authProgressDialog.dismiss();
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Validates the form locally in a fixed order: empty email, name or postal code first, then
	 * the password rules with warnings forced on. Only then does it start AuthAsync. The password
	 * is not in the empty check, but an empty password fails the length rule.
	 */
	private void sendRegistration() {
		final String email = ((EditText) getView().findViewById(R.id.su_email)).getText().toString();
		final String password = ((EditText) getView().findViewById(R.id.su_password)).getText().toString();
		final String firstName = ((EditText) getView().findViewById(R.id.su_first_name)).getText().toString();
		final String lastName = ((EditText) getView().findViewById(R.id.su_last_name)).getText().toString();
		final String zip = ((EditText) getView().findViewById(R.id.su_zip)).getText().toString();
		// Used as the code whenever the selected name is missing from countryNamesToCodes.
		String country = "US";
		final String selectedCountry = ((Spinner) getView().findViewById(R.id.su_country)).getSelectedItem().toString();
		if (countryNamesToCodes.containsKey(selectedCountry)) {
			country = countryNamesToCodes.get(selectedCountry);
		}

		if (Utility.isStringNullOrEmpty(email) || Utility.isStringNullOrEmpty(firstName) || Utility.isStringNullOrEmpty(lastName)
				|| Utility.isStringNullOrEmpty(zip)) {
			SocratesApp.logFlurry("Sign Up - Missing Input");
			showIncompleteAlert();
		} else if (!evaluateRequirements(false, true)) {
			SocratesApp.logFlurry("Sign Up - Password Does Not Meet Requirements");
			showPasswordDoesNotMeetRequirementsAlert();
		} else {
			authAsync = new AuthAsync();
			// The argument order here must match the indices read in doInBackground: email,
			// password, first name, last name, postal code, country.
			authAsync.execute(email, password, firstName, lastName, zip, country);
		}
	}

	private void showIncompleteAlert() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		builder.setMessage(getString(R.string.su_missing_info));
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				// Cancelling the dialog closes it and leaves the form as it was, so the user can
				// correct the input and submit again.
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();

		alert.show();
	}

	private void showPasswordDoesNotMeetRequirementsAlert() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		builder.setMessage(getString(R.string.su_bad_password));
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * Each message string is read when the task is constructed on the UI thread, so doInBackground
	 * only chooses among ready strings.
	 */
	private class AuthAsync extends AsyncTask<String, String, AuthAsync.ResultPayload> {
		private String noInput = getString(R.string.si_no_input);
		private String unknownFailure = getString(R.string.su_unknown_failure);
		private String alreadyRegistered = getString(R.string.su_already_registered);
		private String signingUp = getString(R.string.su_signing_up);
		private String badPassword = getString(R.string.su_bad_password);
		private String missingInfo = getString(R.string.su_missing_info);
		private String invalidPostalCode = getString(R.string.su_invalid_postal_code);

		public AuthAsync() {
		}

		@Override
		protected AuthAsync.ResultPayload doInBackground(final String... params) {
			AuthAsync.ResultPayload result;

			final String email = params[0];
			final String password = params[1];
			final String firstName = params[2];
			final String lastName = params[3];
			final String zip = params[4];
			final String country = params[5];

			// Repeats the empty-field check from sendRegistration and reports noInput without
			// calling the server.
			if (Utility.isStringNullOrEmpty(email) || Utility.isStringNullOrEmpty(firstName) || Utility.isStringNullOrEmpty(lastName)
					|| Utility.isStringNullOrEmpty(zip)) {
				SocratesApp.logFlurry("Sign Up - Missing Input");
				result = new ResultPayload(null, noInput, null);
			} else {
				// Delivered to onProgressUpdate on the UI thread, which shows the blocking
				// progress dialog.
				publishProgress(signingUp);

				// Stored defaults, kept unless the geocoder returns a non-empty locality,
				// sub-admin area or admin area.
				String city = AppPreferences.getDefaultCity(getSherlockActivity());
				String state = AppPreferences.getDefaultState(getSherlockActivity());

				try {
					final Geocoder geocoder = new Geocoder(getSherlockActivity(), SocratesApp.getAppResources().getConfiguration().locale);

					// Queries the postal code followed by the country code, for example "10001
					// us", and asks for at most one match. An IOException leaves the stored
					// defaults in place.
					final List<Address> addresses = geocoder.getFromLocationName(zip + " " + country, 1);

					for (final Address address : addresses) {
						// The locality is preferred as the city; the sub-admin area is used only
						// when the locality is empty.
						if (!Utility.isStringNullOrEmpty(address.getLocality())) {
							city = address.getLocality();
						} else if (!Utility.isStringNullOrEmpty(address.getSubAdminArea())) {
							city = address.getSubAdminArea();
						}

						if (!Utility.isStringNullOrEmpty(address.getAdminArea())) {
							state = address.getAdminArea();
						}
					}
				} catch (final IOException ex) {
					SocratesApp.logFlurry("Failure geocoding zip during registration");
					SocratesApp.log(ex.toString());
				}

				// "Unknown" replaces an empty state or city so the register call never receives
				// either one empty.
				if (Utility.isStringNullOrEmpty(state)) {
					state = "Unknown";
				}

				if (Utility.isStringNullOrEmpty(city)) {
					city = "Unknown";
				}

				final UserRegistrationModel userRegResponse = UserLoader.loadAndRegister(email, password, firstName, lastName, city, state, zip, country, false);

				// Checked after the blocking call because cancellation cannot stop the call
				// itself; the null result is never delivered to onPostExecute.
				if (isCancelled()) {
					SocratesApp.logFlurry("Sign Up - Cancelled During Register");
					SocratesApp.log("Auth async was cancelled during Register");
					result = null;
				} else if (userRegResponse == null) {
					SocratesApp.logFlurry("Sign Up - Response Came Back Null");
					result = new ResultPayload(null, unknownFailure, null);
				} else if (userRegResponse.getError() == Error.AlreadyExists) {
					SocratesApp.logFlurry("Sign Up - Already Exists");
					result = new ResultPayload(null, alreadyRegistered, userRegResponse.getError());
				} else if (userRegResponse.getError() == Error.BadPassword) {
					SocratesApp.logFlurry("Sign Up - Bad Password");
					result = new ResultPayload(null, badPassword, userRegResponse.getError());
				} else if (userRegResponse.getError() == Error.MissingInfo) {
					SocratesApp.logFlurry("Sign Up - Missing Info");
					result = new ResultPayload(null, missingInfo, userRegResponse.getError());
				} else if (userRegResponse.getError() == Error.InvalidPostalCode) {
					SocratesApp.logFlurry("Sign Up - Invalid Postal Code");
					result = new ResultPayload(null, invalidPostalCode, userRegResponse.getError());
				} else if (userRegResponse.getError() != Error.UnknownFailure && userRegResponse.getIsSuccess()) {
					// Publishes the registered user on the app-wide field before the UI thread
					// stores it locally.
					SocratesApp.USER = userRegResponse;
					result = new ResultPayload(SocratesApp.USER, null, null);
				} else {
					SocratesApp.logFlurry("Sign Up - Unknown Failure");
					// Covers an UnknownFailure error as well as any response that reports no
					// success without one of the four known errors.
					result = new ResultPayload(null, unknownFailure, userRegResponse.getError());
				}
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(final String... params) {
			// Closing any earlier dialog first keeps at most one progress dialog on screen.
			dismissProgressDialog();

			if (!Utility.isStringNullOrEmpty(params[0]) && getSherlockActivity() != null) {
				authProgressDialog = new ProgressDialog(getSherlockActivity());
				authProgressDialog.setMessage(params[0]);
				// Not cancelable, so the user cannot dismiss it while registration is running;
				// onPostExecute closes it.
				authProgressDialog.setCancelable(false);

				authProgressDialog.show();
			}
		}

		@Override
		protected void onPostExecute(final ResultPayload param) {
			// After a detach there is no activity to start intents from or build dialogs on, so
			// the result is dropped.
			if (getSherlockActivity() == null || getView() == null) {
				// no activity, just get out of here.
				return;
			}

			SocratesApp.log("In auth async post execute");

			// A user model is set only on the success path of doInBackground.
			if (param.userModel != null) {
				SocratesApp.logFlurry("Sign Up - Success");

				dismissProgressDialog();

				// Deleting before inserting leaves exactly the new user stored.
				UserLoader.delete(getSherlockActivity());

				SocratesApp.log("Saving user data");
				UserLoader.insert(getSherlockActivity(), param.userModel);
				Toast toast = Toast.makeText(getSherlockActivity(), R.string.su_success, Toast.LENGTH_SHORT);
				toast.show();
				Intent intent = new Intent(getSherlockActivity(), AddResume.class);
				intent.putExtra("isFromSignUp", true);
				startActivity(intent);
				// Finishing the host activity removes the sign-up screen, so Back from AddResume
				// does not return to it.
				getSherlockActivity().finish();

				// If the user has opted in to notifications, start the service that refreshes their subscriptions.
				if (AppPreferences.getUserIsOptedInToApplicationViewedNotifications(SocratesApp.getContext())) {
					String apid = AppPreferences.getAPID(SocratesApp.getContext());
					// The service is started only when a push id is stored, but
					// enablePushNotifications runs for any opted-in user.
					if (!Utility.isStringNullOrEmpty(apid)) {
						Intent updateSubscriptionsIntent = new Intent(SocratesApp.getContext(), UpdateSubscriptionsToCBPushNotificationService.class);
						updateSubscriptionsIntent.putExtra("apid", apid);
						SocratesApp.getContext().startService(updateSubscriptionsIntent);
					}
					Utility.enablePushNotifications();
				}
			} else {
				SocratesApp.logFlurry("Sign Up - Failure");

				dismissProgressDialog();

				final AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				// Every failure payload carries an errorMessage, so the dialog always has text.
				builder.setMessage(param.errorMessage);
				builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.cancel();
					}
				});
				final AlertDialog alert = builder.create();

				alert.show();

				// Only a server-side BadPassword moves focus back to the password field.
				if (param.error == Error.BadPassword) {
					final EditText password = (EditText) getView().findViewById(R.id.su_password);
					password.requestFocus();
				}
			}
		}

		/**
		 * Success sets only userModel. Failure sets errorMessage, and error stays null for local
		 * missing input or a null server response.
		 */
		public class ResultPayload {
			public UserModel userModel;
			public String errorMessage;
			public Error error;

			public ResultPayload(final UserModel userModel, final String errorMessage, final Error error) {
				this.userModel = userModel;
				this.errorMessage = errorMessage;
				this.error = error;
			}
		}
	}
}
