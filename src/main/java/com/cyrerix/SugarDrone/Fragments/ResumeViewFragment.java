package com.cyrerix.SugarDrone.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrerix.SugarDrone.Models.ListedResumeModel;
import com.cyrerix.SugarDrone.R;

/**
 * Shows the title and text of the resume passed in through the arguments.
 */
public class ResumeViewFragment extends CBFragment {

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

        // Arguments survive recreation, so no saved state is needed.
        ListedResumeModel listedResumeModel = getArguments().getParcelable("listedResumeModel");

        ((TextView) v.findViewById(R.id.resume_view_title)).setText(listedResumeModel.getTitle());
        ((TextView) v.findViewById(R.id.resume_view_text)).setText(listedResumeModel.getText());

        return v;
    }
}
