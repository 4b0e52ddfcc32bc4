/*
 * Combines a free-text area with two ways to pick a file, a local file chooser dialog and the
 * Dropbox chooser, and reports whichever input the user used last. Editing the text sets the mode
 * to Text. Picking an accepted file sets the mode to File and writes the file name into the text
 * field, and each path then calls the shared finish-editing callback. Dropbox picks come back
 * later, so the host must pass activity results to onActivityResult. getResponse, isInputValid and
 * the saved state all read the mode and the two file references.
 */
package com.cyrerix.SugarDrone.Components.Forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.cyrerix.SugarDrone.Components.FileChooser;
import com.cyrerix.SugarDrone.Fragments.CBFragment;
import com.cyrerix.SugarDrone.Models.QuestionModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.dropbox.chooser.android.DbxChooser;

import java.io.File;
import java.io.Serializable;

public class FormTextAreaFileChooserCombo extends FormWidget {
    /**
     * Which input the response comes from; every method that reports or validates the answer
     * branches on it.
     */
    public enum Type {
        Text,
        File
    }

    FormTextArea textArea;
    Type inputType = Type.Text;
    FileChooser localFileChooser;
    private DbxChooser dropboxChooser;
    private File dropboxFile;
    /**
     * Request code given to the Dropbox launch; onActivityResult claims only results that carry
     * this code.
     */
    private static final int DBX_CHOOSER_REQUEST = 0;
    Context context;

    public FormTextAreaFileChooserCombo(Context context,
            QuestionModel questionModel, CBFragment fragment, String title) {
        super(context, questionModel);
        this.context = context;
        // Final copy so the Dropbox button's anonymous listener can capture the fragment that will
        // receive the chooser result.
        final CBFragment finalFragment = fragment;
        dropboxChooser = new DbxChooser(context.getString(R.string.dropbox_app_key));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Horizontal row handed to the text area and then given the two chooser buttons; it is
        // added under the question header at the end of the constructor.
        LinearLayout myLayout = new LinearLayout(context);
        myLayout.setOrientation(LinearLayout.HORIZONTAL);
        myLayout.setLayoutParams(params);

        // Any finish from the text area means the user typed, so the mode goes back to Text before
        // this widget's own callback is notified.
        FinishEditingCallback tmpCallback = new FinishEditingCallback() {
            @Override
            public void onFinishEditingCallback(FormWidget source) {
                inputType = Type.Text;
                finishEditingCallback();
            }
        };
        textArea = new FormTextArea(context, questionModel, title, myLayout,
                tmpCallback);
        localFileChooser = new FileChooser(context);
        localFileChooser.setCancelListener(new View.OnClickListener() {
            public void onClick(View v) {
                localFileChooser.dismiss();
            }
        });

        // Only a non-null selection switches to File mode and shows the file name; the dialog
        // closes either way.
        localFileChooser.setOkListener(new View.OnClickListener() {
            public void onClick(View v) {
                File tmpFile = localFileChooser.getSelectedFile();
                if (tmpFile != null) {
                    inputType = Type.File;
                    textArea.getTextField().setText(tmpFile.getName());
                    finishEditingCallback();
                }
                localFileChooser.dismiss();
            }
        });

        ImageButton localFileButton = new ImageButton(context);
        localFileButton.setImageResource(R.drawable.ic_menu_archive);
        localFileButton.setMinimumWidth(40);
        localFileButton.setMinimumHeight(48);
        localFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                localFileChooser.show();
            }
        });
        myLayout.addView(localFileButton);

        ImageButton dropboxFileButton = new ImageButton(context);
        dropboxFileButton.setImageResource(R.drawable.dropbox_app_icon);
        dropboxFileButton.setMinimumWidth(40);
        dropboxFileButton.setMinimumHeight(48);
        // The pick is not returned here: it comes back through the fragment's activity result
        // under DBX_CHOOSER_REQUEST and must be passed on to onActivityResult.
        dropboxFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SocratesApp.logFlurry("Add Resume - Clicked Dropbox");
                dropboxChooser.forResultType(DbxChooser.ResultType.FILE_CONTENT)
                        .launch(finalFragment, DBX_CHOOSER_REQUEST);
            }
        });
        myLayout.addView(dropboxFileButton);

        // Added after FormWidget's header row, so the text area and buttons appear below the
        // question text.
        layout.addView(myLayout);
    }

    /**
     * In File mode the local selection wins over the Dropbox file when both are set, and only the
     * file name is returned; otherwise the text area's response is used. A null inputType, as
     * after restoring a bundle without that key, falls to the text branch.
     */
    public String getResponse() {
        return getInputType() == Type.File ?
                localFileChooser.getSelectedFile() != null
                ? localFileChooser.getSelectedFile().getName()
                : dropboxFile.getName()
                : textArea.getResponse();
    }

    public String getText() {
        return getResponse();
    }

    /**
     * Same precedence as getResponse: the local selection first, else the Dropbox file, which may
     * be null.
     */
    public File getSelectedFile() {
        return localFileChooser.getSelectedFile() != null ? localFileChooser.getSelectedFile() : dropboxFile;
    }

    public Type getInputType() {
        return inputType;
    }

    /**
     * File mode needs at least one file reference; Text mode defers to the text area's own rule.
     */
    @Override
    public boolean isInputValid() {
        return inputType == Type.File ? localFileChooser.getSelectedFile() != null ||
                dropboxFile != null :
                textArea.isInputValid();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys are prefixed with the widget id so several widgets can share one bundle; any
        // exception silently skips the remaining puts, including the text area's state.
        try {
            outState.putSerializable(getWidgetId() + "_inputType", inputType);
            outState.putSerializable(getWidgetId() + "_file",
                    localFileChooser.getSelectedFile());
            outState.putSerializable(getWidgetId() + "_dbxfile", dropboxFile);
            textArea.onSaveInstanceState(outState);
        } catch (Exception e) {
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // A missing _inputType key yields null, which every mode check treats as Text; null file
        // entries are skipped so existing references are kept.
        try {
            inputType = (Type) savedInstanceState.getSerializable(getWidgetId()
                    + "_inputType");
            Serializable file = savedInstanceState
                    .getSerializable(getWidgetId() + "_file");
            if (file != null) {
                localFileChooser.setSelectedFile((File) file);
            }

            Serializable dbxfile =
                    savedInstanceState.getSerializable(getWidgetId()
                            + "_dbxfile");
            if (dbxfile != null) {
                dropboxFile = (File) dbxfile;
            }

            textArea.onRestoreInstanceState(savedInstanceState);
        } catch (Exception e) {
        }
    }

    /**
     * Returns true whenever the request code is the Dropbox one, even on cancel, so the caller
     * knows the result was consumed; false leaves the result for other handlers.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DBX_CHOOSER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                DbxChooser.Result dropboxResult = new DbxChooser.Result(data);
                // The returned link's path becomes a File so the same length, name and extension
                // checks apply as for local files.
                dropboxFile = new File(dropboxResult.getLink().getPath());
                boolean isFileValid = isFileValid(dropboxFile);

                if (isFileValid) {
                    inputType = Type.File;
                    textArea.getTextField().setText(dropboxFile.getName());
                    finishEditingCallback();
                } else {
                    // dropboxFile keeps the rejected file, but the mode and the text field are
                    // left unchanged.
                    showInvalidFileAlert();
                }
            } else {
                // Failed or was cancelled by the user, so do nothing
            }
            return true;
        }
        return false;
    }

    /**
     * Rejects null, zero-length files, the name getting started.pdf in any letter case, and names
     * that fail the extension check.
     */
    private boolean isFileValid(File file) {
        return file != null && file.length() != 0 && !file.getName().toLowerCase().equals("getting started.pdf") && isValidExtension(file);
    }

    private boolean isValidExtension(File file) {
        // Example: "cv.PDF" has its last dot at index 2, giving ".PDF", which is lowercased to
        // ".pdf" and looked up in the local chooser's accepted extensions.
        int startOfFileExtension = file.getName().lastIndexOf(".");

        // Names shorter than four characters, names with no dot, and names whose last dot is at
        // index 0, such as ".pdf", are refused.
        if (file.getName().length() < 4 || startOfFileExtension <= 0) {
            return false;
        }

        String extension = file.getName().substring(startOfFileExtension, file.getName().length()).toLowerCase();

        if (!localFileChooser.getAcceptExtension().contains(extension)) {
            return false;
        }

        return true;
    }

    /**
     * Shown for any rejected Dropbox file; the OK button only dismisses it.
     */
    private void showInvalidFileAlert () {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.add_resume_selected_getting_started));
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
