/*
 * ArrayAdapter of File that starts empty, so items arrive through ArrayAdapter's add methods. Each
 * row shows getName(), the last path segment; for example, /sdcard/Docs/cv.pdf shows as cv.pdf.
 */
package com.cyrerix.SugarDrone.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;

/**
 * Lists files and folders by name, not by full path.
 */
public class FileListAdapter extends ArrayAdapter<File>
{
    public FileListAdapter(Context context)
    {
        super(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getName());
        return row;
    }
}
