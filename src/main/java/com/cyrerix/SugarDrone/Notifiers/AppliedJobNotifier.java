package com.cyrerix.SugarDrone.Notifiers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyrerix.SugarDrone.Activities.AppliedJobDetails;
import com.cyrerix.SugarDrone.Activities.AppliedJobs;
import com.cyrerix.SugarDrone.Loaders.PushNotificationTrackingLoader;
import com.cyrerix.SugarDrone.Loaders.SavedJobLoader;
import com.cyrerix.SugarDrone.Models.ListedSavedJobModel;
import com.cyrerix.SugarDrone.Models.PushNotificationTrackingModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.Utils.AppPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The after-apply (apply survey) notification. CreateNotification schedules an alarm that comes
 * back to this receiver, which notifies about every applied job stored with that notification id:
 * one job opens AppliedJobDetails, several open AppliedJobs.
 */
public class AppliedJobNotifier extends BroadcastReceiver {

	private static final int DELAY_HOURS = 48;
	private static final String CHANNEL_ID = "notifications";

	/**
	 * Returns the notification id to store with the applied job, or 0 when the user has not opted
	 * in. An apply made while a notification is pending joins that notification.
	 */
	public static int CreateNotification(SherlockFragmentActivity activity) {
		if (!AppPreferences.getUserIsOptedInToAfterApplyNotifications(activity)) {
			return 0;
		}

		List<ListedSavedJobModel> pending = SavedJobLoader.selectNotificationsNotSent(activity);
		PushNotificationTrackingModel last = PushNotificationTrackingLoader.loadLastScheduledNotificationForType(activity, PushNotificationTrackingModel.AFTER_APPLY);
		if (pending.size() > 0 && last.getHoursSinceLastScheduledDate() < DELAY_HOURS) {
			return pending.get(pending.size() - 1).getNotificationID();
		}

		// 0 means "no notification" in the savedJob table, so it is skipped.
		int id = AppPreferences.getNextPushNotificationId(activity);
		if (id == 0) {
			id = AppPreferences.getNextPushNotificationId(activity);
		}

		Intent intent = new Intent(activity, AppliedJobNotifier.class);
		intent.putExtra("notificationID", id);
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DELAY_HOURS * 60 * 60 * 1000L,
				PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		PushNotificationTrackingLoader.updateLastScheduledNotificationForType(activity, PushNotificationTrackingModel.AFTER_APPLY, new Date());
		return id;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int id = intent.getIntExtra("notificationID", 0);
		List<ListedSavedJobModel> jobs = SavedJobLoader.selectNotificationID(context, id);

		if (jobs.size() == 0 || !AppPreferences.getUserIsOptedInToAfterApplyNotifications(context)) {
			return;
		}

		// Reset to 0 so the jobs no longer count as waiting for a notification.
		List<String> titles = new ArrayList<String>();
		for (ListedSavedJobModel job : jobs) {
			titles.add(job.getTitle());
			job.setNotificationID(0);
			SavedJobLoader.updateLocal(context, job);
		}

		Intent activityIntent;
		if (jobs.size() == 1) {
			activityIntent = new Intent(context, AppliedJobDetails.class);
			activityIntent.putExtra("appliedJob", jobs.get(0));
		} else {
			activityIntent = new Intent(context, AppliedJobs.class);
			activityIntent.putParcelableArrayListExtra("listedJobModels", new ArrayList<ListedSavedJobModel>(jobs));
		}
		activityIntent.putExtra("isFromNotification", true);

		showNotification(context, id, String.format(context.getString(R.string.apply_survey_question), TextUtils.join(", ", titles)), activityIntent);
	}

	/**
	 * Shows a notification titled with the app name that starts the given activity intent.
	 */
	public static void showNotification(Context context, int id, String text, Intent activityIntent) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}

		activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		builder.setSmallIcon(android.R.drawable.stat_notify_more)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		manager.notify(id, builder.getNotification());
	}
}
