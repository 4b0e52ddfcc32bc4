/*
 * Builds the about screen, which shows a formatted feedback message that opens the Feedback
 * activity when tapped and a version line filled in from string resources.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrerix.SugarDrone.Activities.Feedback;
import com.cyrerix.SugarDrone.R;

/**
 * An information about fragment.
 * Quick easy things like displaying version and
 * a way to quickly contact support.
 */
public class AboutFragment extends CBFragment {

    /**
     * Takes no arguments and sets no arguments bundle, so the fragment carries no state from its
     * creator.
     */
    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Inflates without attaching, because the framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.about, container, false);

        // Feedback
        TextView feedbackView = (TextView) rootView.findViewById(R.id.ab_feedback_body);
        // The string resource holds HTML markup, which is rendered into styled text.
        feedbackView.setText(Html.fromHtml(getString(R.string.ab_feedback_body)));

        feedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Launch feedback activity
                Intent feedbackIntent = new Intent(getSherlockActivity(), Feedback.class);
                // The whole feedback text acts as the tap target.
                startActivity(feedbackIntent);
            }
        });

        // Version
        TextView versionView = (TextView) rootView.findViewById(R.id.ab_version);
        // The ab_version resource is a format pattern whose placeholder receives the
        // version_number resource.
        versionView.setText(String.format(getString(R.string.ab_version), getString(R.string.version_number)));

        return rootView;
    }
}
