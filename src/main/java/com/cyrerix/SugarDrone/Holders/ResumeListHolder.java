/*
 * Caches the title TextView of a resume list row: the first getTitle call looks it up in the row
 * view, and later calls reuse it.
 */
package com.cyrerix.SugarDrone.Holders;

import android.view.View;
import android.widget.TextView;

import com.cyrerix.SugarDrone.R;

public class ResumeListHolder {

    private View base;
    private TextView title;

    public ResumeListHolder(View base) {
        this.base = base;
    }

    public TextView getTitle() {
        if (title == null) {
            title = (TextView) base.findViewById(R.id.rl_row_title);
        }
        return title;
    }
}
