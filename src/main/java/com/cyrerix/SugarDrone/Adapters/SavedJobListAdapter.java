/*
 * Shows each ListedSavedJobModel in the shared job_list_row layout through a JobListHolder: the
 * title, plus a line giving the date the job was applied to or saved. The date is formatted with
 * the device's date format. remove and update find items by did through the linear getPosition
 * scan and then refresh the list.
 */
package com.cyrerix.SugarDrone.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;

import com.cyrerix.SugarDrone.Holders.JobListHolder;
import com.cyrerix.SugarDrone.Models.ListedSavedJobModel;
import com.cyrerix.SugarDrone.R;

import java.text.DateFormat;
import java.util.List;

public class SavedJobListAdapter extends ArrayAdapter<ListedSavedJobModel>
{
    private Activity activity;

    public SavedJobListAdapter(Activity activity, List<ListedSavedJobModel> jobs)
    {
        super(activity, R.layout.job_list_row, jobs);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ListedSavedJobModel model = getItem(position);
        View row = convertView;
        JobListHolder holder;

        if (row == null)
        {
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(R.layout.job_list_row, parent, false);
            holder = new JobListHolder(row);
            row.setTag(holder);
        }
        else
        {
            holder = (JobListHolder) row.getTag();
        }

        if (row instanceof Checkable) {
            row.setBackgroundResource(R.drawable.selectable_list_row_background);
            // The title colour is reset only for Checkable rows, so other rows keep whatever
            // colour they were given by the layout.
            holder.getTitle().setTextColor(activity.getResources().getColor(R.color.primary_text));
        }

        // Returns a java.text.DateFormat that follows the device's locale and date settings.
        DateFormat format = android.text.format.DateFormat.getDateFormat(activity);

        holder.getTitle().setText(model.getTitle());

        // The applied state takes precedence: such a job shows its applied date and never its
        // saved date.
        if (model.getIsApplied()) {
            holder.getSub().setText(String.format(activity.getResources().getString(R.string.applied_on), format.format(model.getApplied())));
        }
        else {
            holder.getSub().setText(String.format(activity.getResources().getString(R.string.saved_on), format.format(model.getCreated())));
        }

        return row;
    }

    public void remove(String did)
    {
        this.remove(this.getItem(getPosition(did)));
        this.notifyDataSetChanged();
    }

    /**
     * Replaces the item that has the same did at the same index, so the list keeps its order.
     */
    public void update(ListedSavedJobModel updatedModel)
    {
        int position = getPosition(updatedModel.getDid());

        this.remove(this.getItem(position));
        this.insert(updatedModel, position);

        this.notifyDataSetChanged();
    }

    /**
     * Returns the index of the first item whose did is equal to the given one, or -1 if none
     * matches.
     */
    private int getPosition(String did)
    {
        int position = -1;

        for (int i = 0; i < this.getCount(); i++)
        {
            ListedSavedJobModel model = this.getItem(i);
            if (model.getDid().equals(did))
            {
                position = i;
                break;
            }
        }

        return position;
    }
}
