/*
 * Lets the user pick a resume either from local storage through FileChooser or from Dropbox,
 * checks the file, and uploads it in the background as a new resume or as a replacement for an
 * existing one. Settings come in as arguments from newInstance and are saved again in
 * onSaveInstanceState under the same keys. A pick updates resumeFilename and sets either the
 * chooser's selection or dropboxFile, and the upload button passes the chosen file to
 * uploadResume. uploadResume validates the file and the title, then starts UploadResumeAsync
 * behind a progress dialog. The task reports back through onPostExecute, which either shows an
 * alert or calls onFinished to leave the screen.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrerix.SugarDrone.Activities.JobResults;
import com.cyrerix.SugarDrone.Components.FileChooser;
import com.cyrerix.SugarDrone.Loaders.ListedResumeLoader;
import com.cyrerix.SugarDrone.Loaders.ListedResumeLoader.ResumeUploadResult;
import com.cyrerix.SugarDrone.Models.ListedResumeModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.Utility;
import com.dropbox.chooser.android.DbxChooser;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class AddResumeFragment extends CBFragment {

	/**
	 * Set to the URL-encoded absolute path of the last local pick, so "/sdcard/cv.pdf" becomes
	 * "%2Fsdcard%2Fcv.pdf".
	 */
	private String fileUri = null;
	/**
	 * Built in onCreateView; the upload button checks its selected file to decide whether a local
	 * pick exists.
	 */
	FileChooser fileChooser;
	/**
	 * Each alert is kept in a field so that its own OK listener can dismiss it and onPause can
	 * close it while it is showing; every show call replaces the previous instance.
	 */
	private AlertDialog noFileSelectedDialog = null;
	private AlertDialog fileSizeDialog = null;
	private AlertDialog maxResumesDialog = null;
	private AlertDialog emptyFileDialog = null;
	private AlertDialog fileErrorDialog = null;
	private AlertDialog noResumeTitleDialog = null;
	private AlertDialog selectedGettingStartedDialog = null;
	/**
	 * Created only by showUploadingDialog; onPause and onDestroy set it back to null.
	 */
	private ProgressDialog uploadProgressDialog;
	private TextView resumeFilename;
	private Button uploadButton;
	/**
	 * Kept so that cancelling the progress dialog, onStop or onDestroy can cancel the running
	 * upload.
	 */
	private UploadResumeAsync uploadResumeAsync;
	private DbxChooser dropboxChooser;
	/**
	 * Set by a Dropbox result that passes the size check, and cleared when a local file is chosen;
	 * while non-null it is the file that gets uploaded.
	 */
	private File dropboxFile;
	/**
	 * These four values come from newInstance arguments and are restored from saved state in
	 * onCreateView.
	 */
	private boolean isFromSignUp = false;
	private boolean shouldGoBackToPreviousActivityAfterUpload = false;
	private boolean shouldReplaceResume = false;
	private ListedResumeModel listedResumeModel;

	/**
	 * Request code that onActivityResult uses to recognise the Dropbox chooser's reply.
	 */
	static final int DBX_CHOOSER_REQUEST = 0;

	/**
	 * Packs the flags and the model into the arguments Bundle, using the same keys that
	 * onCreateView reads and onSaveInstanceState writes.
	 */
	public static AddResumeFragment newInstance(boolean isFromSignup,
			boolean shouldGoBackToPreviousActivityAfterUpload,
			boolean shouldReplaceResume, ListedResumeModel listedResumeModel) {
		Bundle args = new Bundle();
		args.putBoolean("isFromSignUp", isFromSignup);
		args.putBoolean("shouldGoBackToPreviousActivityAfterUpload",
				shouldGoBackToPreviousActivityAfterUpload);
		args.putBoolean("shouldReplaceResume", shouldReplaceResume);
		args.putParcelable("listedResumeModel", listedResumeModel);

		AddResumeFragment fragment = new AddResumeFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view;

		view = inflater.inflate(R.layout.add_resume, container, false);

		dropboxChooser = new DbxChooser(getString(R.string.dropbox_app_key));

		// Saved state is read first and the arguments second, so when both exist the arguments'
		// values win.
		Bundle args = getArguments();
		if (savedInstanceState != null) {
			isFromSignUp = savedInstanceState.getBoolean("isFromSignUp");
			shouldGoBackToPreviousActivityAfterUpload = savedInstanceState
					.getBoolean("shouldGoBackToPreviousActivityAfterUpload");
			listedResumeModel = savedInstanceState
					.getParcelable("listedResumeModel");
			shouldReplaceResume = savedInstanceState
					.getBoolean("shouldReplaceResume");
		}

		if (args != null) {
			isFromSignUp = args.getBoolean("isFromSignUp");
			shouldGoBackToPreviousActivityAfterUpload = args
					.getBoolean("shouldGoBackToPreviousActivityAfterUpload");
			listedResumeModel = args.getParcelable("listedResumeModel");
			shouldReplaceResume = args.getBoolean("shouldReplaceResume");
		}

		// In replace mode the privacy choice is hidden and the title field is disabled, so the
		// replacement keeps the prefilled title below.
		if (shouldReplaceResume && listedResumeModel != null) {
			view.findViewById(R.id.add_resume_privacy_radio_buttons)
					.setVisibility(View.GONE);
			view.findViewById(R.id.add_resume_title).setEnabled(false);
		}

		View signupTextDivider = view
				.findViewById(R.id.add_resume_signup_text_divider);
		View signupText = view.findViewById(R.id.add_resume_from_signup_text);
		// The signup text is made visible only here; otherwise it keeps the visibility the layout
		// gives it.
		if (isFromSignUp) {
			signupTextDivider.setVisibility(View.VISIBLE);
			signupText.setVisibility(View.VISIBLE);
		}

		EditText resumeTitle = (EditText) view
				.findViewById(R.id.add_resume_title);
		// The existing title is filled in only when the field is empty and the model has a
		// non-empty title.
		if (shouldReplaceResume && listedResumeModel != null
				&& Utility.isStringNullOrEmpty(resumeTitle.getText().toString())
				&& !Utility.isStringNullOrEmpty(listedResumeModel.getTitle())) {
			resumeTitle.setText(listedResumeModel.getTitle());
		}

		resumeFilename = (TextView) view.findViewById(R.id.add_resume_filename);

		uploadButton = (Button) view.findViewById(R.id.add_resume_upload);
		uploadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The file picked last, whose name is shown, is uploaded: a Dropbox pick is
				// cleared when a local file is chosen after it.
				if (fileChooser.getSelectedFile() != null && dropboxFile == null) {
					uploadResume(fileChooser.getSelectedFile());
				} else if (dropboxFile != null) {
					SocratesApp.logFlurry("Add Resume - Uploading Dropbox File");
					uploadResume(dropboxFile);
				} else {
					showNoFileSelectedAlert();
				}
			}
		});

		// The chooser needs the activity, so it is created here; its OK and cancel listeners both
		// close it.
		fileChooser = new FileChooser(getSherlockActivity());
		fileChooser.setCancelListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fileChooser.dismiss();
			}
		});

		// A local pick records the path and the shown name, and clears dropboxFile so the upload
		// button picks the local file.
		fileChooser.setOkListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				File tmpFile = fileChooser.getSelectedFile();
				if (tmpFile != null) {
					SocratesApp.logFlurry("Add Resume - Chose file");
					fileUri = tmpFile.getAbsolutePath();
					String fileName = tmpFile.getName();
					try {
						// If UTF-8 encoding failed, fileUri would keep the plain absolute path
						// assigned above.
						fileUri = URLEncoder.encode(fileUri, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						// should not happen
					}
					resumeFilename.setText(fileName);
					dropboxFile = null;
				}
				fileChooser.dismiss();
			}
		});

		Button browse = (Button) view.findViewById(R.id.add_resume_browse);
		browse.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SocratesApp.logFlurry("Add Resume - Clicked Browse File");
				fileChooser.show();
			}
		});

		Button dropbox = (Button) view.findViewById(R.id.add_resume_dropbox);
		dropbox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SocratesApp.logFlurry("Add Resume - Clicked Dropbox");
				// Asks for the file content; the reply arrives in onActivityResult with
				// DBX_CHOOSER_REQUEST.
				dropboxChooser.forResultType(DbxChooser.ResultType.FILE_CONTENT)
						.launch(AddResumeFragment.this, DBX_CHOOSER_REQUEST);
			}
		});

		// On Kindle Fire devices the Dropbox option is hidden, leaving only local browsing.
		if (SocratesApp.isKindleFire()) {
			dropbox.setVisibility(View.GONE);
		}

		Button cancel = (Button) view.findViewById(R.id.add_resume_cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel leaves the screen the same way a successful upload does.
				onFinished();
			}
		});

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes go to the superclass; a Dropbox reply other than RESULT_OK changes
		// nothing, so any earlier pick stays.
		if (requestCode == DBX_CHOOSER_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				DbxChooser.Result dropboxResult = new DbxChooser.Result(data);
				// This is the same 512000-byte limit that uploadResume applies to local files; a
				// file that is too big leaves dropboxFile unchanged.
				if (dropboxResult.getSize() > 512000L) {
					showFileSizeAlert();
				} else {
					// The File is built from the path part of the link returned by the chooser.
					dropboxFile = new File(dropboxResult.getLink().getPath());
					String fileName = dropboxFile.getName();
					resumeFilename.setText(fileName);
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The checks run in this order: open the file read-only (a missing or unreadable file throws
	 * and shows the file error), reject the Getting Started PDF, reject more than 512000 bytes,
	 * then reject zero bytes. For example, a 600000-byte file gets the size alert, and a
	 * 300000-byte file goes on to the title check. Any early return still passes through finally,
	 * which closes the file.
	 */
	private void uploadResume(File fileToUpload) {
		String resumeTitle = null;
		String fileName = null;

		RandomAccessFile randomAccessFile = null;
		try {
			if (fileToUpload == null) {
				SocratesApp.logFlurry("Add Resume - Clicked Upload When No File Selected");
			} else {
				// make sure the file actually exists
				try {
					resumeTitle = ((EditText) getView()
							.findViewById(R.id.add_resume_title)).getText().toString();
					fileName = fileToUpload.getName();

					randomAccessFile = new RandomAccessFile(fileToUpload, "r");

					// the Getting Started PDF is rejected
					if (fileName.toLowerCase().equals("getting started.pdf")) {
						SocratesApp.logFlurry("Add Resume - User Selected Getting Started PDF");
						showSelectedGettingStartedAlert();
						return;
					}

					if (randomAccessFile.length() > 512000L) {
						SocratesApp.logFlurry("Add Resume - Filesize Greater Than 500k");
						showFileSizeAlert();
						return;
					} else if (randomAccessFile.length() == 0) {
						SocratesApp.logFlurry("Add Resume - Error opening file");
						showEmptyFileAlert();
						return;
					}
				} catch (Exception e) {
					SocratesApp.logFlurry("Add Resume - Error opening file");
					showFileErrorAlert();
					return;
				}
			}
		} finally {
			if (randomAccessFile != null) {
				try {
					randomAccessFile.close();
				} catch (IOException e) {
				}
			}
		}

		if (fileToUpload == null) {
			SocratesApp.logFlurry("Add Resume - Clicked Upload When No File Selected");
			showNoFileSelectedAlert();
		} else {
			// An empty or null title stops the upload before any task is created.
			if (Utility.isStringNullOrEmpty(resumeTitle)) {
				SocratesApp.logFlurry("Add Resume - Clicked Upload When No Resume Name Entered");
				showNoResumeTitleAlert();
			} else {
				SocratesApp.logFlurry("Add Resume - Uploading Resume");
				// The public radio button is read even in replace mode, where its group is hidden.
				boolean isVisible = ((RadioButton) getView().findViewById(
						R.id.add_resume_public)).isChecked();
				uploadResumeAsync = new UploadResumeAsync(this,
						SocratesApp.USER.getExternalId(), fileName,
						fileToUpload, resumeTitle, isVisible);
				// With a non-empty external id set, the task replaces that resume instead of
				// adding a new one.
				if (shouldReplaceResume && listedResumeModel != null
						&& !Utility.isStringNullOrEmpty(
								listedResumeModel.getExternalId())) {
					uploadResumeAsync
							.setResumeExternalId(listedResumeModel.getExternalId());
				}
				// The task starts before the dialog is built; cancelling that dialog cancels the
				// task through its cancel listener.
				uploadResumeAsync.execute();
				showUploadingDialog();
			}
		}
	}

	/**
	 * Each alert helper does nothing once the fragment has no activity, and is not cancelable, so
	 * only its OK button closes it.
	 */
	private void showSelectedGettingStartedAlert() {
		if (getSherlockActivity() != null) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
					getSherlockActivity());
			alertBuilder
					.setMessage(getString(R.string.add_resume_selected_getting_started));
			alertBuilder.setCancelable(false);
			alertBuilder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectedGettingStartedDialog.dismiss();
						}
					});
			selectedGettingStartedDialog = alertBuilder.create();
			selectedGettingStartedDialog.show();
		}
	}

	private void showNoFileSelectedAlert() {
		if (getSherlockActivity() != null) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
					getSherlockActivity());
			alertBuilder.setMessage(getString(R.string.add_resume_no_file));
			alertBuilder.setCancelable(false);
			alertBuilder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							noFileSelectedDialog.dismiss();
						}
					});
			noFileSelectedDialog = alertBuilder.create();
			noFileSelectedDialog.show();
		}
	}

	private void showFileSizeAlert() {
		if (getSherlockActivity() != null) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
					getSherlockActivity());
			alertBuilder.setMessage(getString(R.string.add_resume_file_too_big));
			alertBuilder.setCancelable(false);
			alertBuilder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							fileSizeDialog.dismiss();
						}
					});
			fileSizeDialog = alertBuilder.create();
			fileSizeDialog.show();
		}
	}

	/**
	 * This alert's OK button also leaves the screen through onFinished, unlike the other alerts.
	 */
	private void showMaxResumesAlert() {
		if (getSherlockActivity() != null) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
					getSherlockActivity());
			alertBuilder
					.setMessage(getString(R.string.add_resume_max_resumes_reached));
			alertBuilder.setCancelable(false);
			alertBuilder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							maxResumesDialog.dismiss();
							onFinished();
						}
					});
			maxResumesDialog = alertBuilder.create();
			maxResumesDialog.show();
		}
	}

	private void showEmptyFileAlert() {
		if (getSherlockActivity() != null) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
					getSherlockActivity());
			alertBuilder
					.setMessage(getString(R.string.add_resume_file_is_empty));
			alertBuilder.setCancelable(false);
			alertBuilder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							emptyFileDialog.dismiss();
						}
					});
			emptyFileDialog = alertBuilder.create();
			emptyFileDialog.show();
		}
	}

	private void showFileErrorAlert() {
		if (getSherlockActivity() != null) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
					getSherlockActivity());
			alertBuilder.setMessage(getString(R.string.add_resume_file_error));
			alertBuilder.setCancelable(false);
			alertBuilder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							fileErrorDialog.dismiss();
						}
					});
			fileErrorDialog = alertBuilder.create();
			fileErrorDialog.show();
		}
	}

	private void showNoResumeTitleAlert() {
		if (getSherlockActivity() != null) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
					getSherlockActivity());
			alertBuilder
					.setMessage(getString(R.string.add_resume_no_resume_title));
			alertBuilder.setCancelable(false);
			alertBuilder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							noResumeTitleDialog.dismiss();
						}
					});
			noResumeTitleDialog = alertBuilder.create();
			noResumeTitleDialog.show();
		}
	}

	/**
	 * Cancelling with interrupt means onPostExecute will not run for this task, so no result alert
	 * or toast follows.
	 */
	private void showUploadingDialog() {
		if (getSherlockActivity() != null) {
			uploadProgressDialog = new ProgressDialog(getSherlockActivity());
			uploadProgressDialog
					.setMessage(getString(R.string.add_resume_uploading));
			uploadProgressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (uploadResumeAsync != null) {
						SocratesApp.log("User cancelling resume upload");
						uploadResumeAsync.cancel(true);
					}
				}
			});
			uploadProgressDialog.show();
		}
	}

	/**
	 * Shows the existing dialog again if it is hidden, but never creates a new one.
	 */
	private void showUploadProgressDialog() {
		if (uploadProgressDialog != null && !uploadProgressDialog.isShowing()) {
			uploadProgressDialog.show();
		}
	}

	private void dismissUploadProgressDialog() {
		if (uploadProgressDialog != null && uploadProgressDialog.isShowing()) {
			uploadProgressDialog.dismiss();
		}
	}

	/**
	 * The class is static and holds the fragment only weakly, so the task does not keep a
	 * destroyed fragment alive; each UI callback checks that the fragment still exists.
	 */
	private static class UploadResumeAsync extends
			AsyncTask<Void, Void, ResumeUploadResult> {

		private WeakReference<AddResumeFragment> caller;
		private Context context;
		private String userExternalId;
		private String filename;
		private File fileToUpload;
		private String resumeTitle;
		private boolean isVisible;
		private String resumeExternalId;

		/**
		 * Must be called before execute, because doInBackground reads this value.
		 */
		public void setResumeExternalId(String value) {
			resumeExternalId = value;
		}

		public UploadResumeAsync(AddResumeFragment caller, String userExternalId,
				String filename, File fileToUpload, String resumeTitle,
				boolean isVisible) {
			super();
			this.caller = new WeakReference<AddResumeFragment>(caller);
			// The application context is taken here, so the fragment must be attached when the
			// task is built, or getSherlockActivity returns null and this line throws.
			context = caller.getSherlockActivity().getApplicationContext();

			this.userExternalId = userExternalId;
			this.filename = filename;
			this.fileToUpload = fileToUpload;
			this.resumeTitle = resumeTitle;
			this.isVisible = isVisible;
		}

		@Override
		protected ResumeUploadResult doInBackground(Void... params) {
			ResumeUploadResult result;
			// A non-empty resume id chooses replaceDoc; otherwise a new resume is uploaded.
			if (!Utility.isStringNullOrEmpty(resumeExternalId)) {
				// replace the existing resume
				result = ListedResumeLoader.replaceDoc(context,
						userExternalId, resumeExternalId, filename,
						fileToUpload, resumeTitle, isVisible);
			} else {
				result = ListedResumeLoader.upload(context,
						userExternalId, filename, fileToUpload, resumeTitle,
						isVisible);
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			AddResumeFragment actualCaller = caller.get();
			if (actualCaller != null) {
				actualCaller.showUploadProgressDialog();
			}
		}

		@Override
		protected void onPostExecute(ResumeUploadResult result) {
			AddResumeFragment actualCaller = caller.get();
			if (actualCaller != null) {
				actualCaller.dismissUploadProgressDialog();
				if (result == ResumeUploadResult.UNKNOWN_ERROR) {
					SocratesApp.logFlurry("Add Resume - Upload Resume Error");
					actualCaller.showFileErrorAlert();
				} else if (result == ResumeUploadResult.MAX_RESUMES) {
					SocratesApp.logFlurry("Add Resume - Upload Resume User Has Max Resumes");
					actualCaller.showMaxResumesAlert();
				} else {
					SocratesApp.logFlurry("Add Resume - Upload Resume Success");
					Toast addResumeSuccess = Toast.makeText(context, SocratesApp
							.getAppResources()
							.getString(R.string.add_resume_upload_success),
							Toast.LENGTH_SHORT);
					addResumeSuccess.show();
					actualCaller.onFinished();
				}
			}
		}
	}

	/**
	 * Uses the same keys that newInstance puts into the arguments, so onCreateView can read either
	 * source.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isFromSignUp", isFromSignUp);
		outState.putBoolean("shouldGoBackToPreviousActivityAfterUpload",
				shouldGoBackToPreviousActivityAfterUpload);
		outState.putBoolean("shouldReplaceResume", shouldReplaceResume);
		outState.putParcelable("listedResumeModel", listedResumeModel);
	}

	/**
	 * Closes the progress dialog and cancels any running upload so that no callback reaches this
	 * fragment after it is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (uploadProgressDialog != null && uploadProgressDialog.isShowing()) {
			uploadProgressDialog.dismiss();
		}
		uploadProgressDialog = null;

		if (uploadResumeAsync != null) {
			uploadResumeAsync.cancel(true);
			uploadResumeAsync = null;
		}
	}

	/**
	 * Closes whatever dialog is showing and clears its field; dialogs that are not showing keep
	 * their reference.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (uploadProgressDialog != null && uploadProgressDialog.isShowing()) {
			uploadProgressDialog.dismiss();
			uploadProgressDialog = null;
		}

		if (noFileSelectedDialog != null && noFileSelectedDialog.isShowing()) {
			noFileSelectedDialog.dismiss();
			noFileSelectedDialog = null;
		}

		if (fileSizeDialog != null && fileSizeDialog.isShowing()) {
			fileSizeDialog.dismiss();
			fileSizeDialog = null;
		}

		if (maxResumesDialog != null && maxResumesDialog.isShowing()) {
			maxResumesDialog.dismiss();
			maxResumesDialog = null;
		}

		if (fileErrorDialog != null && fileErrorDialog.isShowing()) {
			fileErrorDialog.dismiss();
			fileErrorDialog = null;
		}

		if (noResumeTitleDialog != null && noResumeTitleDialog.isShowing()) {
			noResumeTitleDialog.dismiss();
			noResumeTitleDialog = null;
		}

		if (selectedGettingStartedDialog != null
				&& selectedGettingStartedDialog.isShowing()) {
			selectedGettingStartedDialog.dismiss();
			selectedGettingStartedDialog = null;
		}

		// The chooser is only hidden, not cleared, because the listeners set up in onCreateView
		// still use it.
		if (fileChooser != null && fileChooser.isShowing()) {
			fileChooser.dismiss();
		}
	}

	/**
	 * Stopping the screen abandons an upload in progress, and its result is never handled.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (uploadResumeAsync != null) {
			uploadResumeAsync.cancel(true);
			uploadResumeAsync = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Either finishes the activity with RESULT_OK for the caller, or opens JobResults with
	 * CLEAR_TOP and SINGLE_TOP, so that an existing JobResults instance is reused and the
	 * activities above it are removed. Cancel, a successful upload and the max-resumes alert all
	 * end here.
	 */
	private void onFinished() {
		if (getSherlockActivity() != null) {
			if (shouldGoBackToPreviousActivityAfterUpload) {
				getSherlockActivity().setResult(Activity.RESULT_OK);
				getSherlockActivity().finish();
			} else {
				Intent jobResults = new Intent(getSherlockActivity(),
						JobResults.class);
				jobResults.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(jobResults);
			}
		}
	}
}
