/*
 * Shows the sign-in screen and signs the user in off the UI thread, using either the typed email
 * and password or the access token of an opened Facebook session. Both signIn and
 * onSessionStateChange build an AuthAsync. It checks registration with UserCheckLoader, loads the
 * profile with UserLoader, and reports progress and outcome back through a weak reference, so a
 * running task does not keep the fragment from being collected. On success the user is stored in
 * the local database and the app opens either the password-change screen or the job results. On
 * failure an alert appears and Facebook is signed out. A separate ForgotPasswordAsync requests a
 * temporary password from a dialog built in onCreateView, and the lifecycle callbacks forward to
 * the Facebook UiLifecycleHelper and cancel pending work and dialogs.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cyrerix.SugarDrone.Activities.ChangePassword;
import com.cyrerix.SugarDrone.Activities.JobResults;
import com.cyrerix.SugarDrone.Loaders.UserCheckLoader;
import com.cyrerix.SugarDrone.Loaders.UserLoader;
import com.cyrerix.SugarDrone.Models.UserCheckModel;
import com.cyrerix.SugarDrone.Models.UserModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.Service.UpdateSubscriptionsToCBPushNotificationService;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.AppPreferences;
import com.cyrerix.SugarDrone.Utils.Utility;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class SignInFragment extends CBFragment {

    /**
     * Passes lifecycle events to the Facebook SDK so that session changes reach `callback`. It is
     * created in onCreate, so every other lifecycle method relies on onCreate having run first.
     */
    private UiLifecycleHelper uiLifecycleHelper;
    /**
     * The current sign-in task. Each signIn call or Facebook session event replaces it. It is
     * cancelled in onPause, in onStop and from the progress dialog's cancel listener, and set to
     * null in onStop.
     */
    private AuthAsync authAsync;
    private ForgotPasswordAsync forgotPasswordAsync;
    /**
     * Built once per onCreateView and reused for each forgot-password request; ForgotPasswordAsync
     * dismisses it after a successful reset.
     */
    private Dialog forgotPasswordDialog;

    /**
     * Set when a Facebook token has started an AuthAsync and not cleared in this class, so later
     * session callbacks from onResume or the SDK start no second Facebook attempt.
     */
    private boolean isLoggingIntoFacebook = false;
    /**
     * Set only after a successful sign-in; onStop signs out of Facebook while this is still false.
     */
    private boolean isLoggedIn = false;
    /**
     * Both AuthAsync and ForgotPasswordAsync show their progress in this one dialog.
     */
    private ProgressDialog authProgressDialog;
    private AlertDialog signInFailureAlert;

    public static SignInFragment newInstance() {
        return new SignInFragment();
    }

    /**
     * Outcome handed from AuthAsync.doInBackground to onPostExecute: a non-null userModel means
     * success, otherwise errorMessage holds the text for the failure alert.
     */
    private static class ResultPayload {
        public UserModel userModel;
        public String errorMessage;
        public boolean isTemporaryPassword;

        /**
         * Used for every failure result, where no temporary-password flag applies.
         */
        public ResultPayload(UserModel userModel, String errorMessage) {
            this(userModel, errorMessage, false);
        }

        public ResultPayload(UserModel userModel, String errorMessage, boolean isTemporaryPassword) {
            this.userModel = userModel;
            this.errorMessage = errorMessage;
            this.isTemporaryPassword = isTemporaryPassword;
        }
    }

    private static class AuthAsync extends AsyncTask<String, String, ResultPayload> {

        private String email;
        private String password;
        private String facebookToken;
        private WeakReference<SignInFragment> caller;

        // Strings are loaded on the UI thread when the task is created.
        private String noInput;
        private String signingIn;
        private String signInFailure;
        private String unregisteredEmail;
        private String incorrectPassword;
        private String gettingInfo;
        private String getInfoFailure;

        /**
         * The caller must be attached when this runs, because each getString call reads the
         * fragment's resources.
         */
        public AuthAsync(SignInFragment caller) {
            this.caller = new WeakReference<SignInFragment>(caller);
            noInput = caller.getString(R.string.si_no_input);
            signingIn = caller.getString(R.string.si_signing_in);
            signInFailure = caller.getString(R.string.si_sign_in_failure);
            unregisteredEmail = caller.getString(R.string.si_unregistered_email);
            incorrectPassword = caller.getString(R.string.si_incorrect_password);
            gettingInfo = caller.getString(R.string.si_getting_info);
            getInfoFailure = caller.getString(R.string.si_get_info_failure);
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        /**
         * When a token is set, doInBackground checks the user through the Facebook loader and
         * ignores the email and password.
         */
        public void setFacebookToken(String facebookToken) {
            this.facebookToken = facebookToken;
        }

        @Override
        protected ResultPayload doInBackground(String... params) {

            ResultPayload result = null;
            SignInFragment fragment = caller.get();

            // Input counts as missing only when there is no token and either email or password is
            // empty. For example, an email with a blank password and no token returns the noInput
            // message without any network call.
            if ((Utility.isStringNullOrEmpty(email) || Utility.isStringNullOrEmpty(password)) &&
                    Utility.isStringNullOrEmpty(facebookToken)) {
                // The user didn't input email and password.
                SocratesApp.logFlurry("Sign In - Missing Input");
                result = new ResultPayload(null, noInput);

            } else {
                // The user gave us real input.
                publishProgress(signingIn);
                UserCheckModel userCheck = null;

                // Check user registration & get the external id.
                if (!Utility.isStringNullOrEmpty(facebookToken)) {
                    userCheck = UserCheckLoader.loadFromFacebook(facebookToken, false);
                } else {
                    userCheck = UserCheckLoader.load(email, password, false);
                }

                // A cancelled task leaves result null. AsyncTask then calls onCancelled instead of
                // onPostExecute, so this null payload is never handed to onPostExecute.
                if (isCancelled()) {
                    // User cancelled sign in during user check.
                    SocratesApp.logFlurry("Sign In - Cancelled During User Check");
                    SocratesApp.log("Auth async was cancelled during user check");

                } else if (userCheck == null) {
                    // Com error during user check.
                    SocratesApp.logFlurry("Sign In - Com Error During User Check");
                    result = new ResultPayload(null, signInFailure);

                } else if (userCheck.getStatus() == UserCheckModel.Statuses.UnregisteredEmail) {
                    // Email wasn't found during user check.
                    SocratesApp.logFlurry("Sign In - Bad Email");
                    result = new ResultPayload(null, unregisteredEmail);

                } else if (userCheck.getStatus() == UserCheckModel.Statuses.IncorrectPassword) {
                    // Password wasn't correct during user check.
                    SocratesApp.logFlurry("Sign In - Bad Password");
                    result = new ResultPayload(null, incorrectPassword);

                } else {
                    // User was found.
                    publishProgress(gettingInfo);
                    // The loaded user goes into the global SocratesApp.USER first, and
                    // checkAndLoadUser then decides whether the load counts as success. On the
                    // Facebook path password was never set, so null is passed.
                    SocratesApp.USER = UserLoader.load(userCheck.getExternalId(), password, false);

                    if (isCancelled()) {
                        // User cancelled sign in during profile load.
                        SocratesApp.logFlurry("Sign In - Cancelled During User Load");
                        SocratesApp.log("Auth async was cancelled during user load");

                    } else if (fragment != null && SocratesApp.checkAndLoadUser(fragment.getSherlockActivity())) {
                        // Carries the user check's temporary-password flag so onPostExecute can
                        // route to ChangePassword.
                        result = new ResultPayload(SocratesApp.USER, null, userCheck.getIsTemporaryPassword());
                    } else {
                        // Com error during profile load.
                        SocratesApp.logFlurry("Sign In - Com Error During User Load");
                        result = new ResultPayload(null, getInfoFailure);
                    }
                }

            }

            return result;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // showProgressDialog creates a dialog only when none is showing, so the old one is
            // dismissed first to make the new message appear.
            SignInFragment fragment = caller.get();
            if (fragment != null && fragment.getSherlockActivity() != null) {
                fragment.dismissProgressDialog();
                fragment.showProgressDialog(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(ResultPayload payload) {
            SignInFragment fragment = caller.get();
            if (fragment != null && fragment.getSherlockActivity() != null) {
                SocratesApp.log("In auth async post execute");

                if (payload.userModel != null) {
                    // User successfully signed in.
                    SocratesApp.logFlurry("Sign In - Success");
                    fragment.dismissProgressDialog();

                    // Delete previous user if there is one in the DB
                    UserLoader.delete(fragment.getSherlockActivity());

                    // Save user data to the DB
                    SocratesApp.log("Saving user data for " + payload.userModel.getFirstName() + " " + payload.userModel.getLastName());
                    UserLoader.insert(fragment.getSherlockActivity(), payload.userModel);

                    // Go to next activity
                    Toast toast = Toast.makeText(fragment.getSherlockActivity(), R.string.si_success, Toast.LENGTH_SHORT);
                    toast.show();

                    // With a temporary password, the typed password is passed to ChangePassword as
                    // "oldPassword". CLEAR_TOP with SINGLE_TOP reuses an instance already on the
                    // back stack and drops the activities above it.
                    if (payload.isTemporaryPassword) {
                        Intent intent = new Intent(fragment.getSherlockActivity(), ChangePassword.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("oldPassword", password);
                        fragment.startActivity(intent);
                    } else {
                        Intent intent = new Intent(fragment.getSherlockActivity(), JobResults.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        fragment.startActivity(intent);
                    }

                    // Sync user data
                    Utility.syncAll(fragment.getSherlockActivity().getApplicationContext());

                    // Let fragment know we are now logged in
                    fragment.setIsLoggedIn(true);

                    // Only users opted into application-viewed notifications get this step. The
                    // subscription service starts only when an APID is stored, but push
                    // notifications are enabled either way.
                    if(AppPreferences.getUserIsOptedInToApplicationViewedNotifications(SocratesApp.getContext())) {
                        String apid = AppPreferences.getAPID(SocratesApp.getContext());
                        if(!Utility.isStringNullOrEmpty(apid)) {
                            // We have an apid for this user, update the push notification subscriptions to include this user
                            Intent i = new Intent(SocratesApp.getContext(), UpdateSubscriptionsToCBPushNotificationService.class);
                            i.putExtra("apid", apid);
                            SocratesApp.getContext().startService(i);
                        }

                        // Ensure push notifications are enabled
                        Utility.enablePushNotifications();
                    }
                } else {
                    // User didn't successfully sign in.
                    SocratesApp.logFlurry("Sign In - Failure");

                    // A failed Facebook attempt logs one extra event on top of the generic failure
                    // event.
                    if (!Utility.isStringNullOrEmpty(facebookToken)) {
                        SocratesApp.logFlurry("Sign In - Facebook Failure");
                    }

                    fragment.dismissProgressDialog();
                    fragment.showFailureDialog(fragment.getSherlockActivity(), payload.errorMessage);

                    // Sign out of facebook
                    Utility.signOutFacebook();
                }
            } else {
                // Sign out of facebook
                Utility.signOutFacebook();
            }
        }

    }

    /**
     * Asks the server to email a temporary password to one address; the Boolean result drives the
     * success or failure alert.
     */
    private static class ForgotPasswordAsync extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<SignInFragment> caller;
        private String email;

        public ForgotPasswordAsync(SignInFragment caller, String emailAddress) {
            this.caller = new WeakReference<SignInFragment>(caller);
            email = emailAddress;
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            // A publishProgress call with no values only moves to the UI thread, where
            // onProgressUpdate shows the progress dialog before the blocking request starts.
            publishProgress();
            return UserLoader.emailTemporaryPassword(email);
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            SignInFragment fragment = caller.get();
            if (fragment != null && fragment.getSherlockActivity() != null) {
                fragment.dismissProgressDialog();
                fragment.showProgressDialog(SocratesApp.getAppResources().getString(R.string.forgot_password_resetting));
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            SignInFragment fragment = caller.get();
            if (fragment != null && fragment.getSherlockActivity() != null) {
                // showFailureDialog serves as the general message alert here. On success the
                // forgot-password dialog closes; on failure it stays open so the address can be
                // corrected and sent again.
                if (success) {
                    fragment.showFailureDialog(fragment.getSherlockActivity(), SocratesApp.getAppResources().getString(R.string.forgot_password_success));
                    fragment.forgotPasswordDialog.dismiss();
                } else {
                    fragment.showFailureDialog(fragment.getSherlockActivity(), SocratesApp.getAppResources().getString(R.string.forgot_password_failure));
                }
                fragment.dismissProgressDialog();
            }
        }
    }

    /**
     * cancel(false) lets running loader calls finish, but onPostExecute is then skipped in favour
     * of onCancelled.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (authAsync != null) {
            authAsync.cancel(false);
        }

        // An opened Facebook session is dropped unless sign-in completed, so leaving the screen
        // mid-attempt does not keep it.
        if (!isLoggedIn) {
            Utility.signOutFacebook();
        }

        uiLifecycleHelper.onStop();

        // The progress dialog was already dismissed in onPause; clearing these references makes
        // the next signIn or session event start fresh.
        authProgressDialog = null;
        authAsync = null;
    }

    /**
     * Dismissing the forgot-password dialog here keeps it from outliving its activity's window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        uiLifecycleHelper.onDestroy();
        if (forgotPasswordDialog != null && forgotPasswordDialog.isShowing()) {
            forgotPasswordDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Handle a session that was opened or closed while the fragment was not resumed
        Session session = Session.getActiveSession();
        // Catches sessions that opened or closed while the fragment was paused.
        // onSessionStateChange acts only on a non-empty token, and only when no Facebook attempt
        // has started yet.
        if (session != null && (session.isOpened() || session.isClosed())) {
            onSessionStateChange(session, session.getState(), null);
        }
        uiLifecycleHelper.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the Facebook SDK finish a login started by the LoginButton; SignInTabs relays its
        // own results here because this fragment is its child.
        uiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // `callback` is a field initializer, so it already exists when the helper is built here.
        uiLifecycleHelper = new UiLifecycleHelper(getActivity(), callback);
        uiLifecycleHelper.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.sign_in, container, false);

        // Set up forgot password feature
        TextView forgotPasswordView = (TextView) view.findViewById(R.id.si_forgot_password);
        forgotPasswordView.setText(getString(R.string.si_forgot_password));
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPasswordDialog();
            }
        });

        forgotPasswordDialog = new Dialog(getSherlockActivity());
        forgotPasswordDialog.setContentView(R.layout.forgot_password);
        forgotPasswordDialog.setTitle(getString(R.string.forgot_password_dialog_title));

        Button forgotPasswordSubmit = (Button) forgotPasswordDialog.findViewById(R.id.forgot_password_submit);
        Button forgotPasswordCancel = (Button) forgotPasswordDialog.findViewById(R.id.forgot_password_cancel);
        final EditText forgotPasswordEmailField = (EditText) forgotPasswordDialog.findViewById(R.id.forgot_password_email);

        forgotPasswordSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SocratesApp.logFlurry("Sign In - Forgot Password Clicked");
                // A new task is built on every click, because an AsyncTask instance can be
                // executed only once.
                forgotPasswordAsync = new ForgotPasswordAsync(SignInFragment.this, forgotPasswordEmailField.getText().toString());
                forgotPasswordAsync.execute();
            }
        });

        forgotPasswordCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgotPasswordDialog.dismiss();
            }
        });

        // Set sign-in click listener
        Button submitButton = (Button) view.findViewById(R.id.si_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        // Set sign-in keyboard listener
        final EditText passwordField = (EditText) view.findViewById(R.id.si_password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Sign-in fires on the soft keyboard's Done action or on a hardware Enter
                // key-down; the matching key-up is not handled, so one press signs in once.
                // Returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null &&
                                (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

                    // User hit the enter key or "done" on soft keyboard.
                    signIn();
                    return true;

                } else {
                    return false;
                }
            }
        });

        // Set up facebook login
        LoginButton facebookAuthButton = (LoginButton) view.findViewById(R.id.facebookAuthButton);
        // Routes the Facebook login activity result to this fragment's onActivityResult rather
        // than the activity's.
        facebookAuthButton.setFragment(this);
        facebookAuthButton.setReadPermissions(Arrays.asList("email", "user_education_history", "user_location", "user_work_history"));
        // The fetched user is not used here; sign-in is driven by the session callback instead.
        facebookAuthButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
            @Override
            public void onUserInfoFetched(GraphUser user) {

            }
        });

        // Set up show-password toggle button
        ToggleButton showPasswordButton = (ToggleButton) view.findViewById(R.id.show_password);
        showPasswordButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SocratesApp.logFlurry("Sign In - Show Password Clicked");
                if (isChecked) {
                    // Show the password
                    passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    // Hide the password
                    passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
                // Keep the cursor at the end of the text
                passwordField.setSelection(passwordField.getText().length());
            }
        });

        // use horizontal layout for sign in buttons when device is in landscape mode
        LinearLayout buttonLayout = (LinearLayout) view.findViewById(R.id.si_sign_in_buttons);

        if (getSherlockActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            buttonLayout.setOrientation(LinearLayout.VERTICAL);
        }

        return view;
    }

    /**
     * Copies whatever is currently in the sign-in email field, so the user does not retype it;
     * getView() must not be null, so the view has to exist.
     */
    private void showForgotPasswordDialog() {
        final EditText forgotPasswordEmailField = (EditText) forgotPasswordDialog.findViewById(R.id.forgot_password_email);
        forgotPasswordEmailField.setText(((EditText) getView().findViewById(R.id.si_email)).getText());
        forgotPasswordDialog.show();
    }

    /**
     * No Facebook token is set on this task, so doInBackground takes the email-and-password path.
     */
    private void signIn() {
        SocratesApp.logFlurry("Sign In - Submit");
        final String email = ((EditText) getView().findViewById(R.id.si_email)).getText().toString();
        final String password = ((EditText) getView().findViewById(R.id.si_password)).getText().toString();

        authAsync = new AuthAsync(SignInFragment.this);
        authAsync.setEmail(email);
        authAsync.setPassword(password);
        authAsync.execute();
    }

    //*************** Facebook Login *******************************/

    // Session.StatusCallback object, which is assigned to authenticate the session.
    private final Session.StatusCallback callback =
            new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    onSessionStateChange(session, state, exception);
                }
            };

    /**
     * The state and exception are not read; any session with a non-empty access token starts a
     * single token-based sign-in, guarded by isLoggingIntoFacebook.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (!Utility.isStringNullOrEmpty(session.getAccessToken()) && !isLoggingIntoFacebook) {
            isLoggingIntoFacebook = true;
            String facebookToken = session.getAccessToken();
            authAsync = new AuthAsync(SignInFragment.this);
            authAsync.setFacebookToken(facebookToken);
            authAsync.execute();
            SocratesApp.logFlurry("Sign in - Facebook Login Attempt");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        uiLifecycleHelper.onPause();

        if (authAsync != null) {
            // cancel(true) also interrupts the worker thread, and AsyncTask then skips
            // onPostExecute.
            authAsync.cancel(true);
        }

        // Dialogs are closed so none stays attached to the paused activity; the failure alert is
        // also forgotten.
        dismissProgressDialog();
        dismissSignInAlert();
    }

    private void dismissProgressDialog() {
        if (authProgressDialog != null && authProgressDialog.isShowing()) {
            authProgressDialog.dismiss();
        }
    }

    private void dismissSignInAlert() {
        if (signInFailureAlert != null && signInFailureAlert.isShowing()) {
            signInFailureAlert.dismiss();
            signInFailureAlert = null;
        }
    }

    private void showProgressDialog(String message) {
        // A dialog that is already showing keeps its message; onProgressUpdate dismisses it first
        // when the text must change.
        if (authProgressDialog == null || !authProgressDialog.isShowing()) {
            authProgressDialog = new ProgressDialog(getSherlockActivity());
            authProgressDialog.setMessage(message);
            // Cancelling the dialog, for example with the back key, cancels the current authAsync
            // if there is one.
            authProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (authAsync != null) {
                        SocratesApp.log("User cancelling auth async task");
                        authAsync.cancel(true);
                    }
                }

            });

            authProgressDialog.show();
        }
    }

    /**
     * Shows the failure alerts from AuthAsync and both outcomes of ForgotPasswordAsync. The alert
     * is kept in signInFailureAlert so onPause can dismiss it, and OK simply cancels it.
     */
    private void showFailureDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(SocratesApp.getAppResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        signInFailureAlert = builder.create();
        signInFailureAlert.show();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    /**
     * Marks sign-in as complete so that onStop keeps the Facebook session open.
     */
    private void setIsLoggedIn(boolean value) {
        isLoggedIn = true;
    }

}
