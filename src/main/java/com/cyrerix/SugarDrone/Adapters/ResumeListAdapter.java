/*
 * Shows the title of each ListedResumeModel in a resume_list_row row, reusing the ResumeListHolder
 * kept in the row's tag whenever a recycled view is passed in.
 */
package com.cyrerix.SugarDrone.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;

import com.cyrerix.SugarDrone.Holders.ResumeListHolder;
import com.cyrerix.SugarDrone.Models.ListedResumeModel;
import com.cyrerix.SugarDrone.R;

import java.util.List;

public class ResumeListAdapter extends ArrayAdapter<ListedResumeModel>
{
    private Activity activity;

    public ResumeListAdapter(Activity activity, List<ListedResumeModel> resumes)
    {
        super(activity, R.layout.resume_list_row, resumes);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ListedResumeModel model = getItem(position);
        View row = convertView;
        ResumeListHolder holder;

        // Only newly inflated rows get a new holder; recycled rows already carry one in their tag.
        if (row == null)
        {
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(R.layout.resume_list_row, parent, false);
            holder = new ResumeListHolder(row);
            row.setTag(holder);
        }
        else
        {
            holder = (ResumeListHolder) row.getTag();
        }

        // The selectable background is applied only when the row's root view implements Checkable.
        if (row instanceof Checkable) {
            row.setBackgroundResource(R.drawable.selectable_list_row_background);
        }

        holder.getTitle().setText(model.getTitle());

        return row;
    }
}
