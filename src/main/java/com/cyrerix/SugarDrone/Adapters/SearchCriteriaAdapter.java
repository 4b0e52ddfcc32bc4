/*
 * Renders each SearchCriteriaModel as a single HTML-styled line in search_history_row, for both
 * the main view and the drop-down view. The keyword and location are shown in bold, and an empty
 * one is replaced by an "all" label. A location that contains the lat/long separator string is
 * shown as the current-location label. When the criteria include days, a posted-within phrase is
 * added to the line.
 */
package com.cyrerix.SugarDrone.Adapters;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyrerix.SugarDrone.Models.SearchCriteriaModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.util.List;

public class SearchCriteriaAdapter extends ArrayAdapter<SearchCriteriaModel>
{
    private Activity activity;

    public SearchCriteriaAdapter(Activity activity, List<SearchCriteriaModel> criterias)
    {
        super(activity, R.layout.search_history_row, criterias);

        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Both the main view and the drop-down view go through getCustomView with the same layout,
        // so they look the same.
        return getCustomView(R.layout.search_history_row, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return getCustomView(R.layout.search_history_row, position, convertView, parent);
    }

    /**
     * viewType holds a layout resource id, not an adapter view type.
     */
    private View getCustomView(int viewType, int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        View row = convertView;

        if (row == null)
        {
            row = inflater.inflate(viewType, parent, false);
        }

        // The layout must contain a TextView with android.R.id.text1.
        TextView mainLabel = (TextView) row.findViewById(android.R.id.text1);

        SearchCriteriaModel criteria = getItem(position);

        String displayLocation = criteria.getLocation();

        // A location containing the separator string is treated as coordinates and shown as the
        // current-location label instead.
        if (displayLocation != null && displayLocation.contains(SocratesApp.getAppResources().getString(R.string.sr_lat_long_seperator))) {
            displayLocation = SocratesApp.getAppResources().getString(R.string.sr_current_location);
        }

        String displayFormat = activity.getString(R.string.sr_criteria_display_keyword_format);
        // The bold tags take effect only because the final string is passed through Html.fromHtml
        // below.
        String displayKeyword = "<b>" + (Utility.isStringNullOrEmpty(criteria.getKeyword()) ? activity.getString(R.string.sr_criteria_display_all_keywords) : criteria.getKeyword()) + "</b>";
        String displayLoc = "<b>" + (Utility.isStringNullOrEmpty(displayLocation) ? activity.getString(R.string.sr_criteria_display_all_locations) : displayLocation) + "</b>";
        // Becomes an empty string when there are no days, so the third format argument adds
        // nothing to the line.
        String days = Utility.isStringNullOrEmpty(criteria.getDays()) ? "" : String.format(activity.getString(R.string.sr_criteria_display_posted_format), criteria.getDays());

        // displayFormat receives three arguments in this order: the keyword, the location, and the
        // days phrase.
        mainLabel.setText(Html.fromHtml(String.format(displayFormat, displayKeyword, displayLoc, days)));

        return row;
    }
}
