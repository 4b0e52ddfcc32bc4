/*
 * A dialog for browsing folders and picking one file. Showing it, or clicking a folder or the back
 * button, lists a directory through refreshContent. That call sets the path text and the
 * back-button state, then refills the adapter with the entries that pass the extension filter. The
 * current folder is baseFile, which falls back to the sdcard root while unset. Clicking a file
 * stores it as selectedFile and shows its canonical path. The select and cancel buttons only
 * forward to the listeners the caller set, which decide what follows, such as reading
 * getSelectedFile or dismissing.
 */
package com.cyrerix.SugarDrone.Components;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrerix.SugarDrone.Adapters.FileListAdapter;
import com.cyrerix.SugarDrone.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileChooser extends Dialog {

    private FileListAdapter fileAdapter = null;
    /**
     * Directory that is listed while no base file has been set.
     */
    private final String root = "/sdcard/";
    private List<String> acceptExtension;
    private View.OnClickListener okListener;
    private View.OnClickListener cancelListener;
    private File baseFile;
    /**
     * Stays null until a file, not a folder, is clicked, and is kept when the user moves to
     * another folder.
     */
    private File selectedFile;

    public FileChooser(Context context) {
        super(context);

        setContentView(R.layout.file_chooser);
        setTitle(R.string.fc_select_file);

        fileAdapter = new FileListAdapter(context);
        ListView fileList = (ListView) findViewById(R.id.fc_files);
        fileList.setAdapter(fileAdapter);
        fileList.setOnItemClickListener(new FileSelectListener());

        // Each entry is compared with an extension that is lowercased and keeps its dot, so an
        // entry must be lowercase with a leading dot to ever match.
        acceptExtension = new ArrayList<String>();

        acceptExtension.add(".docx");
        acceptExtension.add(".doc");
        acceptExtension.add(".rtf");
        acceptExtension.add(".txt");
        acceptExtension.add(".pdf");

        ImageButton backButton = (ImageButton) findViewById(R.id.fc_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBackOnLevel();
            }
        });

        Button selectButton = (Button) findViewById(R.id.fc_select);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is closed here; without an ok listener the select button does nothing.
                if (okListener != null) okListener.onClick(v);
            }
        });

        Button cancelButton = (Button) findViewById(R.id.fc_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) cancelListener.onClick(v);
            }
        });
    }

    public List<String> getAcceptExtension() {
        return acceptExtension;
    }

    public void setAcceptExtension(List<String> acceptExtension) {
        this.acceptExtension = acceptExtension;
    }

    public File getBaseFile() {
        // Returns a new File for the root on each call while none is set, so the default is never
        // stored in baseFile.
        return baseFile == null ? new File(root) : baseFile;
    }

    public void setBaseFile(File baseFile) {
        this.baseFile = baseFile;
    }

    public File getSelectedFile() {
        return selectedFile;
    }

    void refreshContent(File dir) {
        refreshPath(dir);
        refreshList(dir);
    }

    private void setBackOnLevel() {
        // At a filesystem root getParent is null, so the level stays the same and only the
        // back-button state is refreshed.
        if (getBaseFile().getParent() != null) {
            setBaseFile(getBaseFile().getParentFile());
            refreshContent(getBaseFile());
        }

        setButtonAvailability(getBaseFile());
    }

    private void refreshPath(File dir) {
        TextView pathPanel = (TextView) findViewById(R.id.fc_path_panel);
        pathPanel.setText(dir.getPath());

        setButtonAvailability(dir);
    }

    private void setButtonAvailability(File dir) {
        ImageButton backButton = (ImageButton) findViewById(R.id.fc_back_btn);
        // Back is enabled only when dir has a parent whose name differs from the path separator
        // and dir itself is not named sdcard. For example, /sdcard/Download enables it, while
        // /sdcard disables it because its name is sdcard.
        if (dir.getParentFile() != null && !dir.getParentFile().getName().equals(File.pathSeparator) && !dir.getName().equals("sdcard"))
            backButton.setEnabled(true);
        else
            backButton.setEnabled(false);
    }

    /**
     * Names without a dot always pass, folders included, and everything passes when the list is
     * null. Otherwise the part from the last dot is lowercased and looked up: Report.PDF gives
     * .pdf and passes, while archive.zip does not. A folder with a dot in its name is filtered the
     * same way.
     */
    private boolean isValid(File file) {
        boolean result = true;
        if (getAcceptExtension() != null) {
            String fileName = file.getName();
            if (fileName.contains(".")) {
                int extensionPosition = fileName.lastIndexOf('.');
                String extension = fileName.substring(extensionPosition).toLowerCase();

                result = getAcceptExtension().contains(extension);
            }
        }

        return result;
    }

    private void refreshList(File dir) {
        if (dir != null) {
            File[] files = dir.listFiles();
            // listFiles gives null when dir cannot be listed, and the adapter then keeps the
            // previous entries.
            if (files != null) {
                fileAdapter.clear();
                for (File file : files) {
                    if (isValid(file))
                        fileAdapter.add(file);
                }

                // Entries are added in the order listFiles returns them and are not sorted here.
                fileAdapter.notifyDataSetChanged();
                ((ListView) findViewById(R.id.fc_files)).invalidateViews();
            }
        }
    }

    public void setOkListener(View.OnClickListener okListener) {
        this.okListener = okListener;
    }

    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public void show() {
        super.show();
        // Relisting on each show makes the dialog reflect the current base folder and any files
        // added since it was last shown.
        refreshContent(getBaseFile());
    }

    public void setSelectedFile(File selectedFile) {
        this.selectedFile = selectedFile;

        TextView selectedFilePanel = (TextView) findViewById(R.id.fc_selected_file);

        // selectedFile is stored even when its canonical path cannot be read, and the panel is
        // then blanked.
        try {
            selectedFilePanel.setText(selectedFile.getCanonicalPath());
        } catch (IOException e) {
            selectedFilePanel.setText("");
            e.printStackTrace();
        }
    }

    private class FileSelectListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            File file = fileAdapter.getItem(position);

            // A folder click moves into that folder and leaves the selection unchanged; any other
            // entry becomes the selection.
            if (file.isDirectory()) {
                setBaseFile(file);
                refreshContent(getBaseFile());
            } else
                setSelectedFile(file);
        }
    }
}
