/*
 * Builds the settings screen: one fragment inside the single-pane layout whose view loads each
 * stored preference into a checkbox and writes it back when the user toggles it. The analytics box
 * also updates SocratesApp's logging flag. The notification box resends the push subscription when
 * an APID is stored and turns push on or off. The view also shows the last sync date and links to
 * ChangePassword (for a loaded user only), Legal, and an About fragment that takes this fragment's
 * place in the same container.
 */
package com.cyrerix.SugarDrone.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cyrerix.SugarDrone.Fragments.AboutFragment;
import com.cyrerix.SugarDrone.Fragments.CBFragment;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.Service.UpdateSubscriptionsToCBPushNotificationService;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.AppPreferences;
import com.cyrerix.SugarDrone.Utils.Utility;

public class Preferences extends CBActivity
{

	@Override
	protected int getContentViewId ()
	{
		return R.layout.single_pane_activity_without_ad;
	}

	@Override
	protected Fragment getFragmentInstance ()
	{
		// Reads no intent extras, so every launch builds the same fragment.
		return new PreferencesFragment();
	}

	/**
	 * Each toggle shows and writes the preference the rest of the app reads through AppPreferences.
	 */
	public static class PreferencesFragment extends CBFragment
	{

		@Override
		public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View view = inflater.inflate(R.layout.preferences, container, false);
			// The host activity, captured by every listener below for preference writes and for
			// starting services and activities.
			final Context context = getSherlockActivity();

			CheckBox analytics = (CheckBox) view.findViewById(R.id.preferences_analytics);
			// The stored value is applied before the listener is attached, so loading it fires no
			// write and no side effect; each checkbox below keeps the same order.
			analytics.setChecked(AppPreferences.getFlurryEnabled(context));
			analytics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged (CompoundButton compoundButton, boolean checked)
				{
					AppPreferences.setFlurryEnabled(context, checked);
					// Besides the stored preference, SocratesApp's flag is set as well, so the
					// running app follows the new choice too.
					SocratesApp.setShouldLogToFlurry(checked);
				}
			});

			CheckBox applicationViewed = (CheckBox) view.findViewById(R.id.preferences_application_viewed_notifications);
			applicationViewed.setChecked(AppPreferences.getUserIsOptedInToApplicationViewedNotifications(context));
			applicationViewed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged (CompoundButton compoundButton, boolean checked)
				{
					AppPreferences.setUserIsOptedInToApplicationViewedNotifications(context, checked);

					// The subscription update sends the new choice to the push service
					String apid = AppPreferences.getAPID(context);
					// With a null or empty APID no service is started; the preference is still
					// saved above, and push is still toggled below.
					if (!Utility.isStringNullOrEmpty(apid)) {
						Intent i = new Intent(context, UpdateSubscriptionsToCBPushNotificationService.class);
						i.putExtra("apid", apid);
						context.startService(i);
					}

					// Push follows the box both ways, whether or not a subscription update was
					// started.
					if (checked) {
						Utility.enablePushNotifications();
					} else {
						Utility.disablePushNotifications();
					}
				}
			});
			// Only the box is hidden; its stored value and listener stay as set above.
			if (!Utility.deviceSupportsPushNotifications()) {
				applicationViewed.setVisibility(View.GONE);
			}

			CheckBox afterApply = (CheckBox) view.findViewById(R.id.preferences_after_apply_notifications);
			afterApply.setChecked(AppPreferences.getUserIsOptedInToAfterApplyNotifications(context));
			afterApply.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged (CompoundButton compoundButton, boolean checked)
				{
					AppPreferences.setUserIsOptedInToAfterApplyNotifications(context, checked);
				}
			});

			CheckBox networkState = (CheckBox) view.findViewById(R.id.preferences_network_state_notifications);
			networkState.setChecked(AppPreferences.getNetworkStateChangeNotificationsEnabled(context));
			networkState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged (CompoundButton compoundButton, boolean checked)
				{
					AppPreferences.setNetworkStateChangeNotificationsEnabled(context, checked);
				}
			});

			CheckBox saveAnswers = (CheckBox) view.findViewById(R.id.preferences_save_application_answers);
			saveAnswers.setChecked(AppPreferences.getShouldSaveApplicationAnswers(context));
			saveAnswers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged (CompoundButton compoundButton, boolean checked)
				{
					AppPreferences.setShouldSaveApplicationAnswers(context, checked);
				}
			});

			TextView lastSync = (TextView) view.findViewById(R.id.preferences_last_sync_date);
			// The stored last sync date fills the placeholder of the formatted string resource.
			lastSync.setText(getString(R.string.preferences_last_sync_date, AppPreferences.getLastSyncDate(context)));

			// Changing the password needs a signed-in user
			View changePassword = view.findViewById(R.id.preferences_change_password);
			// Checked once, when the view is built; signing in or out while this view exists does
			// not change the row.
			changePassword.setVisibility(SocratesApp.checkAndLoadUser(context) ? View.VISIBLE : View.GONE);
			changePassword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v)
				{
					startActivity(new Intent(context, ChangePassword.class));
				}
			});

			view.findViewById(R.id.preferences_legal).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v)
				{
					startActivity(new Intent(context, Legal.class));
				}
			});

			// About replaces this fragment; Back returns here.
			view.findViewById(R.id.preferences_about).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v)
				{
					// left_pane_fragment_container is the id SignIn also looks up in this layout,
					// so replace swaps this fragment out rather than stacking over it; the
					// back-stack entry has no name.
					getFragmentManager().beginTransaction()
						.replace(R.id.left_pane_fragment_container, AboutFragment.newInstance())
						.addToBackStack(null)
						.commit();
				}
			});

			return view;
		}
	}
}
