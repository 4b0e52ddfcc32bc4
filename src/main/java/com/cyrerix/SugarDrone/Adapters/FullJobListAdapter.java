/*
 * Turns each ListedJobModel into a job_full_list_row row showing its title, teaser, a company and
 * location line, and Apply and Save buttons. Each button click passes "apply" or "save" and the
 * model to the OnActionCallback, then marks both the button and the model as done. Recycled rows
 * come in through convertView and have no holder, so getView looks up and sets every field again
 * on each call. remove and update find an item by its did through the linear getPosition scan,
 * change the adapter's list and then notify the list view.
 */
package com.cyrerix.SugarDrone.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.TextView;

import com.cyrerix.SugarDrone.Components.OnActionCallback;
import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.R;

import java.util.List;

public class FullJobListAdapter extends ArrayAdapter<ListedJobModel>
{
    /**
     * Used to inflate rows and to look up button label strings.
     */
    private Activity activity;
    /**
     * Receives the action name ("apply" or "save") together with the model of the row that was
     * clicked.
     */
    private OnActionCallback callback;

    public FullJobListAdapter(Activity activity, List<ListedJobModel> jobs, OnActionCallback callback)
    {
        super(activity, R.layout.job_full_list_row, jobs);
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Final because the button click listeners below capture it.
        final ListedJobModel model = getItem(position);
        View row = convertView;

        // A new row is inflated only when there is no recycled view to reuse.
        if (row == null)
        {
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(R.layout.job_full_list_row, parent, false);
        }

        // The selectable background is applied only to rows whose root view implements Checkable.
        if (row instanceof Checkable) {
            row.setBackgroundResource(R.drawable.selectable_list_row_background);
        }

        TextView titleView = (TextView)row.findViewById(R.id.jfl_row_title);
        if (titleView != null) {
            titleView.setText(model.getTitle());
        }

        TextView teaserView = (TextView)row.findViewById(R.id.jfl_row_text);
        if (teaserView != null) {
            teaserView.setText(model.getTeaser());
        }

        final Button applyButton = (Button)row.findViewById(R.id.jfl_button_apply);
        if (applyButton != null)
        {
            // Making the button non-focusable stops it from taking focus away from the list row,
            // so clicks on the row itself still reach the list.
            applyButton.setFocusable(false);
            // Clearing the listener matters here, because a recycled row may still carry a
            // listener bound to another job's model.
            if (model.getIsApplied())
            {
                applyButton.setEnabled(false);
                applyButton.setOnClickListener(null);
                applyButton.setText(activity.getString(R.string.aj_applied));
            }
            else
            {
                applyButton.setEnabled(true);
                applyButton.setText(activity.getString(R.string.jd_button_apply));

                applyButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The callback runs first, and then the button and the model are updated
                        // on the spot, so the row shows "applied" right away and stays that way
                        // when it is rebound.
                        callback.actionCallback("apply", model);
                        applyButton.setEnabled(false);
                        applyButton.setText(activity.getString(R.string.aj_applied));
                        model.setIsApplied(true);
                    }
                });
            }
        }

        final Button saveButton = (Button)row.findViewById(R.id.jfl_button_save);
        if (saveButton != null)
        {
            saveButton.setFocusable(false);
            if (model.getIsSaved())
            {
                saveButton.setEnabled(false);
                saveButton.setOnClickListener(null);
                saveButton.setText(activity.getString(R.string.aj_saved));
            }
            else
            {
                saveButton.setEnabled(true);
                saveButton.setText(activity.getString(R.string.jd_button_save));

                saveButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Works like the apply click: the callback runs, then the button is
                        // disabled and the model is flagged, so a later rebind takes the saved
                        // branch.
                        callback.actionCallback("save", model);
                        saveButton.setEnabled(false);
                        saveButton.setText(activity.getString(R.string.aj_saved));
                        model.setIsSaved(true);
                    }
                });
            }
        }

        // Combines company and location: "Acme" with "Austin" gives "Acme - Austin", "Acme" with
        // an empty location gives "Acme", and an empty company gives the location alone, which may
        // be null.
        String compLocText = null;
        String company = model.getCompanyName();
        String location = model.getLocation();

        if (company != null && !company.equals(""))
        {
            if (location != null && !location.equals(""))
            {
                compLocText = company + " - " + location;
            }
            else
            {
                compLocText = company;
            }
        }
        else
        {
            compLocText = location;
        }

        TextView secondary = (TextView)row.findViewById(R.id.jfl_row_sub);

        if (secondary != null) {
            secondary.setText(compLocText);
        }

        return row;
    }

    /**
     * Removes the first item whose did matches and then refreshes the list.
     */
    public void remove(String did)
    {
        remove(getItem(getPosition(did)));
        this.notifyDataSetChanged();
    }

    /**
     * Swaps in the new model at the index of the old item with the same did, so the list keeps its
     * order.
     */
    public void update(ListedJobModel updatedModel)
    {
        int position = getPosition(updatedModel.getDid());

        remove(getItem(position));
        insert(updatedModel, position);

        this.notifyDataSetChanged();
    }

    /**
     * Scans from the start and returns the index of the first item with an equal did, or -1 if no
     * item matches.
     */
    private int getPosition(String did)
    {
        int position = -1;

        for (int i = 0; i < getCount(); i++)
        {
            ListedJobModel model = getItem(i);
            if (model.getDid().equals(did))
            {
                position = i;
                break;
            }
        }

        return position;
    }
}
