/*
 * Registers the device with the push service while holding a partial wake lock. It runs only when
 * the app meets the push minimum-version flag and an APID is stored, and it posts a JSON body with
 * the APID, locale and platform info to the register endpoint. A non-null response is logged and
 * then starts UpdateSubscriptionsToCBPushNotificationService with the APID as the "apid" extra.
 * Subscriptions are therefore updated only after a registration call that returned a body.
 */
package com.cyrerix.SugarDrone.Service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.API;
import com.cyrerix.SugarDrone.Utils.AppPreferences;
import com.cyrerix.SugarDrone.Utils.Utility;

public class RegisterWithCBPushNotificationService extends IntentService {

	public RegisterWithCBPushNotificationService() {
		super("RegisterWithCBPushNotificationService");
	}
	
	
	@Override
	public void onHandleIntent(Intent intent) {
		
		PowerManager powerManager = null;
		PowerManager.WakeLock wakeLock = null;
		
		try {
			powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RegisterWithCBPushNotificationService");
			// The partial wake lock keeps the CPU running through the network call; the finally
			// block releases it on every path, including exceptions.
			wakeLock.acquire();

			
			if (AppPreferences.getAppIsMinVersionForPushNotifications(this)) {
				String apid = AppPreferences.getAPID(this);
				
				if (!Utility.isStringNullOrEmpty(apid)) {
	
					// Register device with the CB Push Notification Service
					String registrationData = "{ \"device_token\" : \"" + apid + "\", \"locale\" : \"" + Utility.getDeviceLanguage()
							+ "_" + Utility.getDeviceHostSite() + "\", \"platform_info\" : { \"os\" : \"Android "
							+ Build.VERSION.SDK_INT + "\", \"additional_info\": \""
							+ SocratesApp.getAppResources().getString(R.string.site_id) + "\"} }";
					
					String url = SocratesApp.getAppResources().getString(R.string.push_service_host) + "/devices/register";
	
					byte[] responseBody = API.getBytesForURLPost(url, registrationData);
					if (responseBody != null) {
						String response = new String(responseBody);
						SocratesApp.log(response);
						
						Intent updateSubscriptionsToCBPushNotificationServiceIntent = new Intent(SocratesApp.getContext(),
								UpdateSubscriptionsToCBPushNotificationService.class);
						updateSubscriptionsToCBPushNotificationServiceIntent.putExtra("apid", apid);
						SocratesApp.getContext().startService(updateSubscriptionsToCBPushNotificationServiceIntent);
					}
				}
			}
		} finally {
			// wakeLock stays null if getting the service or creating the lock threw, so release is
			// guarded.
			if (wakeLock != null) {
				wakeLock.release();
			}
		}
	}
}
