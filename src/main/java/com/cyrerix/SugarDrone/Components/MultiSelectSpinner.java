package com.cyrerix.SugarDrone.Components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Spinner that opens a multi-choice dialog instead of a dropdown. Items are tracked by their
 * toString text and shown comma-joined in the selected view.
 */
public class MultiSelectSpinner extends Spinner implements View.OnClickListener, DialogInterface.OnMultiChoiceClickListener,
		AdapterView.OnItemSelectedListener {
	private AlertDialog mPopup;// The popup that is displayed when the
								// MultiSpinner is clicked

	private boolean isAllSelectByDefault = false;// Indicates if all items are
													// selected by default, until the user
													// toggles an item or a state is restored
	private List<CharSequence> selections = new ArrayList<CharSequence>();// Keeps
																			// states
	private boolean isLaunch = true;// The first time the view is created, set
									// true, then false
	
	public MultiSelectSpinner(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.spinnerStyle);
	}

	/**
	 * Registers through super because this class's own setOnItemSelectedListener throws; the view
	 * must stay its own listener so onItemSelected can set the first label.
	 */
	public MultiSelectSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// make sure the listener wires to this class

		super.setOnItemSelectedListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Dropping the dialog makes the next performClick build a fresh one from the current
		// adapter and selections. A dialog still showing is closed first, as doDestroy would.
		doDestroy();
		mPopup = null;
	}
	
	public void doDestroy()
	{
		if(mPopup != null){
			if(mPopup.isShowing())
				mPopup.dismiss();
		}
	}

	public MultiSelectSpinner(Context context) {
		this(context, null);
	}
	
	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		super.setAdapter(adapter);

	}

	/**
	 * The adapter must be set first. Passing true adds every item's text, so calling it twice adds
	 * duplicates.
	 */
	public void setDefaultAllSelect(boolean chk){
		isAllSelectByDefault = chk;
		if (isAllSelectByDefault) {
			for (int j = 0; j < getAdapter().getCount(); j++) {
				selections.add(getAdapter().getItem(j).toString());
			}
		}
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SelectionState mystate = new SelectionState(superState);
		// Saved as one comma-joined flag per adapter position, e.g. three items with the second
		// selected give "0,1,0". With no selections and all-by-default still on, every flag is
		// "1"; once the user cleared every item, every flag is "0".
		int arrCount = getAdapter().getCount();
		String[] tmpArr = new String[arrCount];
		for (int i = 0; i < getAdapter().getCount(); i++) {
			tmpArr[i] = "0";
			if (selections.size() > 0) {
				if (selections.contains(getAdapter().getItem(i).toString())) {
					tmpArr[i] = "1";
				}
			}
			else
			{
				if (isAllSelectByDefault) {
					tmpArr[i] = "1";
				}
			}

		}
		String tmpStr = StringUtils.join(tmpArr, ",");
		mystate.setSelectionsStr(tmpStr);
		return mystate;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Rebuilt by position against the current adapter, so the adapter must be set before
		// restore; flags past the adapter's count are ignored. The state must come from
		// onSaveInstanceState or the cast fails. The restored flags are the whole selection, so
		// the all-by-default no longer applies.
		selections.clear();
		isAllSelectByDefault = false;
		SelectionState mystate = (SelectionState) state;
		super.onRestoreInstanceState(mystate.getSuperState());
		if (!Utility.isStringNullOrEmpty(mystate.getSelectionsStr())) {
			String[] arr = mystate.getSelectionsStr().split(",");
			for (int i = 0; i < arr.length; i++) {
				if (arr[i].equals("1") && getAdapter().getCount() > i) {
					selections.add(getAdapter().getItem(i).toString());
				}
			}
		}
	}

	public void updateSelectedItems() {
		String selected = StringUtils.join(selections, ",");
		TextView view = (TextView) getSelectedView();
		if (view != null) {
			view.setText(selected);
		}
	}

	public void onClick(View v) {
	}

	@Override
	public boolean performClick() {
		// Built once; later clicks reshow the same dialog, which keeps its own checkmarks.
		if (mPopup == null) {// start a popup
			Context context = getContext();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			if (super.getPrompt() != null) {
				builder.setTitle(super.getPrompt());
			}
			// If selections is empty and all-by-default is still on, every box starts checked.
			boolean[] checkedItems = new boolean[getAdapter().getCount()];
			CharSequence[] items = new CharSequence[getAdapter().getCount()];
			for (int i = 0; i < getAdapter().getCount(); i++) {
				items[i] = getAdapter().getItem(i).toString();
				// if the item is already selected (while rotating the screen
				// for example), then persist it
				if (selections.size() > 0) {
					if (selections.contains(getAdapter().getItem(i).toString())) {
						checkedItems[i] = true;
					}
				}
				else
				{
					if (isAllSelectByDefault) {
						checkedItems[i] = true;
					}
				}
				
			}

			builder.setPositiveButton(SocratesApp.getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					// Only OK refreshes the label; toggles have already changed selections.
					updateSelectedItems();
				}
			});
			mPopup = builder.setMultiChoiceItems(items, checkedItems, this).show();
		} else {
			mPopup.show();
		}
			
		return true;
	}

	// In case of a multichoice, MUST be used to check actual item checked
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// The user's choice replaces the default, so clearing every item keeps it empty.
		isAllSelectByDefault = false;
		if (isChecked) {
			// Items are matched by text, so two items with the same label share one entry.
			selections.add(getAdapter().getItem(which).toString());
		} else {
			selections.remove(getAdapter().getItem(which).toString());
		}

	}

	public List<CharSequence> getSelections() {
		return selections;
	}

	public void setSelections(List<CharSequence> selections) {
		// Kept by reference, so the caller's later changes to this list alter the selection.
		this.selections = selections;
		updateSelectedItems();
	}

	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Only the first selection event, after the adapter fills, replaces the default item text
		// with the joined selections.
		if(isLaunch) {
			updateSelectedItems();
			isLaunch = false;
		}
	}

	public void onNothingSelected(AdapterView<?> arg0) {

	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		// Outside listeners are refused because the spinner must stay wired to itself.
		throw new RuntimeException("assigning item selected listener is not allowed ");
	}

	private static class SelectionState extends BaseSavedState {
		String selectionsStr;

		SelectionState(Parcelable superState) {
			super(superState);
		}

		private SelectionState(Parcel in) {
			super(in);
			setSelectionsStr(in.readString());
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeString(getSelectionsStr());
		}

		public static final Parcelable.Creator<SelectionState> CREATOR = new Parcelable.Creator<SelectionState>() {
			public SelectionState createFromParcel(Parcel in) {
				return new SelectionState(in);
			}

			public SelectionState[] newArray(int size) {
				return new SelectionState[size];
			}
		};

		public String getSelectionsStr() {
			// Never returns null, so a missing value reads as "".
			return Utility.isStringNullOrEmpty(selectionsStr) ? "" : selectionsStr;
		}

		public void setSelectionsStr(String selectionsStr) {
			this.selectionsStr = selectionsStr;
		}
	}
}
