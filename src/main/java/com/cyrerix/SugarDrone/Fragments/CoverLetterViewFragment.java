/*
 * Displays a cover letter's title and text in two TextViews. newInstance stores both strings in
 * the arguments, and onCreateView reads them from saved state if there is one, otherwise from the
 * arguments. onActivityCreated puts them into the views, and onSaveInstanceState writes them back
 * under the same keys.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrerix.SugarDrone.R;

public class CoverLetterViewFragment extends CBFragment {
    private String coverLetterText;
    private String coverLetterTitle;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment CoverLetterViewFragment.
     */
    public static CoverLetterViewFragment newInstance(String cover, String title) {
        // Both strings go under the keys that onCreateView and onSaveInstanceState use.
        CoverLetterViewFragment fragment = new CoverLetterViewFragment();
        Bundle args = new Bundle();
        args.putString("coverLetterTitle", title);
        args.putString("coverLetterText", cover);

        fragment.setArguments(args);
        return fragment;
    }

    public CoverLetterViewFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.cover_letter_view, container, false);

        // The fragment must be built through newInstance, because on first creation the arguments
        // Bundle is read without a null check.
        if (savedInstanceState != null) {
            coverLetterTitle = savedInstanceState.getString("coverLetterTitle");
            coverLetterText = savedInstanceState.getString("coverLetterText");
        } else {
            Bundle args = this.getArguments();
            coverLetterTitle = args.getString("coverLetterTitle");
            coverLetterText = args.getString("coverLetterText");
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        setTextViews();
    }

    /**
     * Called from onActivityCreated, after onCreateView has inflated the layout, so getView() is
     * non-null here.
     */
    private void setTextViews() {
        TextView coverLetterTitleView = (TextView) getView().findViewById(R.id.cover_letter_title);
        TextView coverLetterTextView = (TextView) getView().findViewById(R.id.cover_letter_text);

        coverLetterTitleView.setText(coverLetterTitle);
        coverLetterTextView.setText(coverLetterText);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeping both strings lets a recreated fragment skip the arguments.
        outState.putString("coverLetterTitle", coverLetterTitle);
        outState.putString("coverLetterText", coverLetterText);
    }
}
