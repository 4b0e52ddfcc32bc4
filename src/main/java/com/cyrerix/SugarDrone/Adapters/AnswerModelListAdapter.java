/*
 * Lets ArrayAdapter inflate and recycle the rows, then overwrites the text it took from toString()
 * with the item's answerText, so AnswerModel needs no toString for display.
 */
package com.cyrerix.SugarDrone.Adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyrerix.SugarDrone.Models.AnswerModel;
import com.cyrerix.SugarDrone.R;

import java.util.List;

/**
 * Spinner adapter showing each answer's text, both in the spinner and in its dropdown.
 */
public class AnswerModelListAdapter extends ArrayAdapter<AnswerModel>
{
    public AnswerModelListAdapter(Activity activity, List<AnswerModel> answers)
    {
        super(activity, android.R.layout.simple_spinner_item, answers);
        // The dropdown layout's root must be a TextView, because getDropDownView casts the view it
        // gets back.
        setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // super.getView inflates or reuses simple_spinner_item, a TextView, and fills it from
        // toString(); the next line replaces that text.
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getAnswerText());
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        TextView row = (TextView) super.getDropDownView(position, convertView, parent);
        row.setText(getItem(position).getAnswerText());
        return row;
    }
}
