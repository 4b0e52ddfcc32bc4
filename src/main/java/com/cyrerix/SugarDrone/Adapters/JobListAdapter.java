/*
 * Turns each ListedJobModel into a job_list_row row through a JobListHolder that is stored as the
 * row's tag, and can record the did of every job it binds in a set the caller supplies. The
 * model's flags decide how the row looks: selection and viewed state set the checked state and the
 * title colour, and the apply requirements show or hide the mobile-apply marker. Pay, days since
 * posting, company and location, and the count of additional jobs fill in the rest. Click handlers
 * are attached while a row is bound, so rows bound before setOnJobListClickListener is called get
 * none until they are bound again.
 */
package com.cyrerix.SugarDrone.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;

import com.cyrerix.SugarDrone.Holders.JobListHolder;
import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.util.HashSet;
import java.util.List;

public class JobListAdapter extends ArrayAdapter<ListedJobModel>
{
    private Activity activity;
    /**
     * May be null when the two-argument constructor is used; because it is a set, binding the same
     * job more than once adds its did only once.
     */
    private HashSet<String> viewedJobs;
    private JobListClickListener jobListClickListener;

    public JobListAdapter(Activity activity, List<ListedJobModel> jobs)
    {
        // Delegates with a null viewedJobs set, so no dids are recorded.
        this(activity, jobs, null);
    }

    public JobListAdapter(Activity activity, List<ListedJobModel> jobs, HashSet<String> viewedJobs)
    {
        super(activity, R.layout.job_list_row, jobs);
        this.activity = activity;
        this.viewedJobs = viewedJobs;
    }

    public void setOnJobListClickListener(JobListClickListener value)
    {
        this.jobListClickListener = value;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ListedJobModel model = getItem(position);
        View row = convertView;
        JobListHolder holder;

        if (viewedJobs != null)
        {
            // A did is recorded whenever its row is bound for display, not only when the job is
            // clicked.
            viewedJobs.add(model.getDid());
        }

        if (row == null)
        {
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(R.layout.job_list_row, parent, false);
            // The holder is created once for each inflated row and is read back from the tag when
            // the row is recycled.
            holder = new JobListHolder(row);
            row.setTag(holder);
        }
        else
        {
            holder = (JobListHolder) row.getTag();
        }

        // Selection takes precedence over viewed state. Each branch sets the checked state and
        // the title colour explicitly, because a recycled row keeps whatever state it had before.
        if (row instanceof Checkable && model.getIsSelected())
        {
            ((Checkable) row).setChecked(true);
            holder.getTitle().setTextColor(activity.getResources().getColor(R.color.primary_text));
        }
        else if (model.getIsViewed())
        {
            if (row instanceof Checkable)
            {
                ((Checkable) row).setChecked(false);
            }

            holder.getTitle().setTextColor(activity.getResources().getColor(R.color.disabled_text));
        }
        else
        {
            if (row instanceof Checkable)
            {
                ((Checkable) row).setChecked(false);
            }

            holder.getTitle().setTextColor(activity.getResources().getColor(R.color.primary_text));
        }

        // The marker shows if "canbequickapplied" is present, or if neither "isexternal" nor
        // "isjobrec" is present. For example, {"isexternal"} hides it,
        // {"isexternal","canbequickapplied"} shows it, and an empty list shows it.
        if (Utility.arrayContainsString(model.getApplyRequirements(), "canbequickapplied") || !(Utility.arrayContainsString(model.getApplyRequirements(), "isexternal") || Utility.arrayContainsString(model.getApplyRequirements(), "isjobrec")))
        {
            holder.getMobileApply().setVisibility(View.VISIBLE);
        }
        else
        {
            holder.getMobileApply().setVisibility(View.GONE);
        }

        // Salary is hidden when the pay is null or empty, or equals "N/A" in any letter case;
        // "n/a" upper-cases to "N/A".
        if (Utility.isStringNullOrEmpty(model.getPay()) || model.getPay().toUpperCase().equals("N/A"))
        {
            holder.getSalary().setVisibility(View.GONE);
        }
        else
        {
            holder.getSalary().setVisibility(View.VISIBLE);
            holder.getSalary().setText(model.getPay());
        }

        if (model.getPosted() != null)
        {
            // Shows the age as a number followed by "d", such as "3d"; otherwise the text is
            // cleared so a recycled row does not keep another job's age.
            holder.getDaysSincePosted().setText(Utility.getDaysSinceDate(model.getPosted()) + "d");
        }
        else
        {
            holder.getDaysSincePosted().setText("");
        }

        holder.getTitle().setText(model.getTitle());

        String company = model.getCompanyName();
        String location = model.getLocation();

        // Follows the same rule as the other job adapter: "Company - Location", or whichever one
        // is non-empty, with the location used when the company is empty.
        if (company != null && !company.equals(""))
        {
            if (location != null && !location.equals(""))
            {
                holder.getSub().setText(company + " - " + location);
            }
            else
            {
                holder.getSub().setText(company);
            }
        }
        else
        {
            holder.getSub().setText(location);
        }

        int additionalJobs = model.getNumberOfAdditionalJobs();

        // Both a positive count and a non-empty grouping value are needed; the count is passed as
        // the plural quantity and also as the format argument, so 2 selects and fills the plural
        // form for 2.
        if (additionalJobs > 0 && !Utility.isStringNullOrEmpty(model.getGroupingValue()))
        {
            holder.getAdditionalJobsView().setVisibility(View.VISIBLE);
            holder.getAdditionalJobsText().setText(SocratesApp.getAppResources().getQuantityString(R.plurals.jl_additional_jobs, additionalJobs, additionalJobs));
        }
        else
        {
            holder.getAdditionalJobsView().setVisibility(View.GONE);
        }

        if (this.jobListClickListener != null)
        {
            // These views are looked up by id on every bind instead of being taken from the
            // holder.
            final View jobView = row.findViewById(R.id.jl_row_job);
            final View additionalJobView = row.findViewById(R.id.jl_row_additional_jobs);

            // The listener captures this bind's model, so rebinding a recycled row replaces the
            // listener and it then points at the new job.
            jobView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    jobListClickListener.onJobClicked(view, JobListClickListener.Type.JobClick, model);
                }
            });

            additionalJobView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    jobListClickListener.onJobClicked(view, JobListClickListener.Type.AdditionalJobsClick, model);
                }
            });
        }

        return row;
    }

    public void remove(String did)
    {
        this.remove(this.getItem(getPosition(did)));
        this.notifyDataSetChanged();
    }

    public void update(ListedJobModel updatedModel)
    {
        // Puts the new model in the old item's index, so it keeps its place in the list.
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
            ListedJobModel model = this.getItem(i);
            if (model.getDid().equals(did))
            {
                position = i;
                break;
            }
        }

        return position;
    }

    /**
     * Callers subclass this and receive the clicked view, which area was clicked, and the row's
     * model.
     */
    public static abstract class JobListClickListener
    {
        public enum Type
        {
            JobClick,
            AdditionalJobsClick
        }

        public abstract void onJobClicked(View view, Type type, ListedJobModel model);
    }
}
