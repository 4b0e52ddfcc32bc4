/*
 * Builds the legal screen from one string resource: the site id is formatted into it, the result
 * is parsed as HTML, and the TextView is made to follow the links in it.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;

/**
 * Shows the privacy agreement the user accepted on first run, with clickable links.
 */
public class LegalFragment extends CBFragment {

    public static LegalFragment newInstance() {
        return new LegalFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_legal, container, false);

        TextView legalText = (TextView) v.findViewById(R.id.legal_text);
        // String.format runs before Html.fromHtml, so the site id is placed into the markup before
        // the markup is parsed.
        legalText.setText(Html.fromHtml(String.format(getString(R.string.privacy_agreement), SocratesApp.getSiteId())));
        // Without LinkMovementMethod the parsed links would render but would not respond to taps.
        legalText.setMovementMethod(LinkMovementMethod.getInstance());

        return v;
    }
}
