/*
 * LinearLayout that inflates the title_panel layout into itself and puts the constructor's string
 * into its tp_title text; this class offers no setter for changing it later.
 */
package com.cyrerix.SugarDrone.Components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrerix.SugarDrone.R;

public class TitlePanel extends LinearLayout {
    public TitlePanel(Context activity, String titleText) {
        super(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.title_panel, this);

        TextView title = (TextView) this.findViewById(R.id.tp_title);
        title.setText(titleText);
    }
}
