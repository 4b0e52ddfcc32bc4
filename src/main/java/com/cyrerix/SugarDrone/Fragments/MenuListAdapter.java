/*
 * BaseAdapter over two parallel arrays. The row count comes from titles alone, so icons needs at
 * least as many entries, or getView throws ArrayIndexOutOfBoundsException for the later rows.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrerix.SugarDrone.R;

/**
 * Adapter for the navigation drawer. Row i shows icons[i] beside titles[i].
 */
public class MenuListAdapter extends BaseAdapter
{
    private Activity activity;
    private String[] titles;
    private int[] icons;

    public MenuListAdapter(Activity activity, String[] titles, int[] icons)
    {
        this.activity = activity;
        this.titles = titles;
        this.icons = icons;
    }

    @Override
    public int getCount()
    {
        return titles.length;
    }

    @Override
    public Object getItem(int position)
    {
        // Items are the title strings; the icons are reached only through getView.
        return titles[position];
    }

    @Override
    public long getItemId(int position)
    {
        // The position serves as the id, so an id names the same row only while the arrays stay
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;

        // A recycled row already has the menu_list_row layout, and both its icon and its title are
        // overwritten below, so nothing from its old position remains.
        if (row == null)
        {
            row = activity.getLayoutInflater().inflate(R.layout.menu_list_row, parent, false);
        }

        ((ImageView) row.findViewById(R.id.menu_list_row_icon)).setImageResource(icons[position]);
        ((TextView) row.findViewById(R.id.menu_list_row_title)).setText(titles[position]);

        return row;
    }
}
