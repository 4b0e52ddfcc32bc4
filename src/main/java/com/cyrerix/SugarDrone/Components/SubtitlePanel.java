/*
 * LinearLayout that inflates the subtitle_panel layout into itself and puts the constructor's
 * string into its tp_subtitle text; this class offers no way to change that text later.
 */
package com.cyrerix.SugarDrone.Components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrerix.SugarDrone.R;

public class SubtitlePanel extends LinearLayout {
    public SubtitlePanel(Context activity, String subtitleText) {
        super(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.subtitle_panel, this);

        TextView title = (TextView) this.findViewById(R.id.tp_subtitle);
        title.setText(subtitleText);
    }
}
