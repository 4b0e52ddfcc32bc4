package com.cyrerix.SugarDrone.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/**
 * Button styled as a spinner that delegates to a hidden internal Spinner. Its text stays as set
 * until the picker is first opened, instead of showing the first item from the start.
 */
public class NoDefaultSelectSpinner  extends Button {
	final int INVALID_POSITION = -1;
	int selectedIndex = INVALID_POSITION;
	AdapterView.OnItemSelectedListener listener = null;
	Spinner spinner = null;
	public NoDefaultSelectSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// use a spinner button
		setBackgroundResource(android.R.drawable.btn_dropdown);
		
		// using an internal spinner
		spinner = new Spinner(context);
		
		// set spinner item select listener
		spinner.setOnItemSelectedListener(new MyItemSelectListener());
		
		// invisible for now
		spinner.setVisibility(View.INVISIBLE);
		
		// make this button act like the internal spinner
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clicking the button opens the internal spinner's picker. The spinner first joins
				// this button's parent, invisible and empty-sized just after the button, so its
				// picker has a window to anchor to and its selection is laid out and reported.
				if (spinner.getParent() == null && getParent() instanceof ViewGroup) {
					ViewGroup parent = (ViewGroup) getParent();
					parent.addView(spinner, parent.indexOfChild(NoDefaultSelectSpinner.this) + 1, new ViewGroup.LayoutParams(0, 0));
				}
				spinner.performClick();		
			}			
		});
	}

	public NoDefaultSelectSpinner(Context context)
	{
		this(context, null);
	}
	
	
	public NoDefaultSelectSpinner(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.spinnerStyle);
	}
	
	/**
	 * Read from the internal spinner, not from any state kept on this button.
	 */
	public int getSelectedItemPosition()
	{
		return spinner.getSelectedItemPosition();
	}
	
	public void setAdapter(SpinnerAdapter adapter)
	{
		spinner.setAdapter(adapter);
	}
	
	
	/**
	 * Only one listener is kept. It receives the internal spinner's events, so adapterView is that
	 * spinner.
	 */
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener)
	{
		this.listener = listener;
	}

	private class MyItemSelectListener implements  AdapterView.OnItemSelectedListener
	{
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
			// The picked item's text becomes the button label before the listener is told.
			NoDefaultSelectSpinner.this.setText(spinner.getSelectedItem().toString());

			if (listener != null)
				listener.onItemSelected(adapterView, view, position, id);

		}

		public void onNothingSelected(AdapterView<?> adapterView) {
			if (listener != null)
				listener.onNothingSelected(adapterView);
		}
	}
}
