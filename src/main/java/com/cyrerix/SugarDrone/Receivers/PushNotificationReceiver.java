package com.cyrerix.SugarDrone.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyrerix.SugarDrone.Activities.JobCompetition;
import com.cyrerix.SugarDrone.Notifiers.AppliedJobNotifier;
import com.cyrerix.SugarDrone.Service.RegisterWithCBPushNotificationService;
import com.cyrerix.SugarDrone.Utils.AppPreferences;
import com.cyrerix.SugarDrone.Utils.Utility;
import com.urbanairship.push.PushManager;

/**
 * The intent receiver given to Urban Airship. A finished registration stores the APID and
 * registers it with the push service. An "application viewed" push (it carries "jobDid",
 * "jobTitle" and "applicationDate") shows a notification that opens JobCompetition for an opted-in
 * user.
 */
public class PushNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (PushManager.ACTION_REGISTRATION_FINISHED.equals(intent.getAction())) {
			AppPreferences.setAPID(context, intent.getStringExtra(PushManager.EXTRA_APID));
			context.startService(new Intent(context, RegisterWithCBPushNotificationService.class));
		} else if (PushManager.ACTION_PUSH_RECEIVED.equals(intent.getAction())
				&& AppPreferences.getUserIsOptedInToApplicationViewedNotifications(context)
				&& !Utility.isStringNullOrEmpty(intent.getStringExtra("jobDid"))) {
			Intent activityIntent = new Intent(context, JobCompetition.class);
			activityIntent.putExtra("jobDid", intent.getStringExtra("jobDid"));
			activityIntent.putExtra("jobTitle", intent.getStringExtra("jobTitle"));
			activityIntent.putExtra("applicationDate", intent.getStringExtra("applicationDate"));
			activityIntent.putExtra("isFromNotification", true);

			AppliedJobNotifier.showNotification(context, AppPreferences.getNextPushNotificationId(context),
					intent.getStringExtra(PushManager.EXTRA_ALERT), activityIntent);
		}
	}
}
