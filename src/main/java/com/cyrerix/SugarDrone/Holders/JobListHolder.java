/*
 * Caches the views of one job-list row. Each view is looked up in the row's base view on first
 * access and reused on later calls.
 */
package com.cyrerix.SugarDrone.Holders;

import android.view.View;
import android.widget.TextView;

import com.cyrerix.SugarDrone.Components.RobotoTextView;
import com.cyrerix.SugarDrone.R;

public class JobListHolder {

    private View base;
    private RobotoTextView title;
    private RobotoTextView sub;
    private RobotoTextView mobileApply;
    private View additionalJobsView;
    private RobotoTextView additionalJobsText;
    private RobotoTextView salary;
    private RobotoTextView daysSincePosted;

    /**
     * The base view is the inflated row layout, and every getter searches only inside it.
     */
    public JobListHolder(View base) {
        this.base = base;
    }

    /**
     * Each getter casts to RobotoTextView, so the layout must use that class for these ids or the
     * first call throws ClassCastException. If an id is missing, the field stays null and the
     * lookup repeats on every call.
     */
    public TextView getTitle() {
        if (title == null) {
            title = (RobotoTextView) base.findViewById(R.id.jl_row_title);
        }
        return title;
    }
    public TextView getSub() {
        if (sub == null) {
            sub = (RobotoTextView) base.findViewById(R.id.jl_row_sub);
        }
        return sub;
    }
    public TextView getMobileApply() {
        if (mobileApply == null) {
            mobileApply = (RobotoTextView) base.findViewById(R.id.jl_row_mobile_apply);
        }
        return mobileApply;
    }
    /**
     * Kept as a plain View, so any view type may carry this id.
     */
    public View getAdditionalJobsView() {
        if (additionalJobsView == null) {
            additionalJobsView = base.findViewById(R.id.jl_row_additional_jobs);
        }
        return additionalJobsView;
    }
    public TextView getAdditionalJobsText() {
        if (additionalJobsText == null) {
            additionalJobsText = (RobotoTextView) base.findViewById(R.id.jl_row_additional_jobs_text);
        }
        return additionalJobsText;
    }
    public RobotoTextView getSalary() {
        if (salary == null) {
            salary = (RobotoTextView) base.findViewById(R.id.jl_row_salary);
        }
        return salary;
    }
    public RobotoTextView getDaysSincePosted() {
        if (daysSincePosted == null) {
            daysSincePosted = (RobotoTextView) base.findViewById(R.id.jl_row_days_since_posted);
        }
        return daysSincePosted;
    }
}
