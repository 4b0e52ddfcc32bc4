/*
 * Receives a ListedResumeModel through newInstance, which parcels it into the arguments.
 * onCreateView reads the model back to fill the title and text views. The menu's replace item
 * starts AddResume with the same model, plus the extras shouldReplaceResume and
 * shouldGoBackToPreviousActivityAfterUpload, both set to true.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cyrerix.SugarDrone.Activities.AddResume;
import com.cyrerix.SugarDrone.Models.ListedResumeModel;
import com.cyrerix.SugarDrone.R;

/**
 * Shows the title and text of the resume passed in through the arguments; its menu item replaces
 * the resume's file.
 */
public class ResumeViewFragment extends CBFragment {

    /**
     * The model is stored under "listedResumeModel", the key that both onCreateView and
     * onOptionsItemSelected read back.
     */
    public static ResumeViewFragment newInstance(ListedResumeModel listedResumeModel) {
        ResumeViewFragment fragment = new ResumeViewFragment();
        Bundle args = new Bundle();
        args.putParcelable("listedResumeModel", listedResumeModel);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_resume_view, container, false);
        // Without this call the fragment's onCreateOptionsMenu is never invoked and the replace
        // item does not appear.
        setHasOptionsMenu(true);

        // Arguments survive recreation, so no saved state is needed.
        ListedResumeModel listedResumeModel = getArguments().getParcelable("listedResumeModel");

        ((TextView) v.findViewById(R.id.resume_view_title)).setText(listedResumeModel.getTitle());
        ((TextView) v.findViewById(R.id.resume_view_text)).setText(listedResumeModel.getText());

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the resume_view_menu items to the host's menu.
        inflater.inflate(R.menu.resume_view_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.rv_button_replace) {
            Intent intent = new Intent(getSherlockActivity(), AddResume.class);
            intent.putExtra("shouldReplaceResume", true);
            // The model is read from the arguments again instead of being kept in a field; the
            // cast selects the Parcelable overload of putExtra.
            intent.putExtra("listedResumeModel", (ListedResumeModel) getArguments().getParcelable("listedResumeModel"));
            intent.putExtra("shouldGoBackToPreviousActivityAfterUpload", true);
            startActivity(intent);
            return true;
        }
        // Any other item falls through to the default handling, leaving it to the activity or
        // other fragments.
        return super.onOptionsItemSelected(item);
    }
}
