package com.cyrerix.SugarDrone.Components.Forms;

/*
 * Callback for widget to inform parent widget of completed editing action.
 */

public interface FinishEditingCallback {
	/**
	 * Called by a widget after the user commits an edit; source is the widget that changed.
	 */
	void onFinishEditingCallback(FormWidget source);
}
