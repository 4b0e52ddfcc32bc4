/*
 * Registers this device's push identifier with the push service host on an IntentService worker
 * thread. It first links the loaded user to the device, then posts the device's notification
 * settings. onHandleIntent holds a partial wake lock for the whole run and releases it in finally,
 * including on the early returns. Both requests go through API.getBytesForURLPost, and their
 * responses are only logged.
 */
package com.cyrerix.SugarDrone.Service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.API;
import com.cyrerix.SugarDrone.Utils.AppPreferences;
import com.cyrerix.SugarDrone.Utils.Utility;

public class UpdateSubscriptionsToCBPushNotificationService extends IntentService {
	public UpdateSubscriptionsToCBPushNotificationService() {
		super( "UpdateSubscriptionsToCBPushNotificationService" );
	}
	
	@Override
	public void onHandleIntent( Intent intent ) {
		PowerManager.WakeLock wl = null;
		try {
			PowerManager pm = (PowerManager) this.getSystemService( Context.POWER_SERVICE );
			wl = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "UpdateSubscriptionsToCBPushNotificationService" );
			wl.acquire();
			
			// Nothing is sent unless the min-version preference is set and
			// SocratesApp.checkAndLoadUser succeeds; that call comes first so SocratesApp.USER is
			// loaded before the attach URL reads its external id.
			if ( AppPreferences.getAppIsMinVersionForPushNotifications( UpdateSubscriptionsToCBPushNotificationService.this ) && SocratesApp.checkAndLoadUser( UpdateSubscriptionsToCBPushNotificationService.this ) ) {
				Bundle extras = intent.getExtras();
				byte[] output;
				
				// An intent without extras does nothing, even when an apid is already stored in
				// preferences.
				if ( extras != null ) {
					String apid = extras.getString( "apid" );
					
					// attach user to device
					if ( Utility.isStringNullOrEmpty( apid ) ) {
						// A missing or empty apid extra falls back to the stored one; with
						// neither, the method returns and the finally block still releases the
						// lock.
						apid = AppPreferences.getAPID( UpdateSubscriptionsToCBPushNotificationService.this );
						if ( Utility.isStringNullOrEmpty( apid ) ) {
							return;
						}
					}
					boolean userOptedIntoAVNotifications = AppPreferences.getUserIsOptedInToApplicationViewedNotifications( UpdateSubscriptionsToCBPushNotificationService.this );
					// The empty-string payload is non-null, so this goes out as a POST with a
					// zero-length body.
					output = API.getBytesForURLPost( SocratesApp.getAppResources().getString( R.string.push_service_host ) + "/devices/" + apid + "/attach_user/" + SocratesApp.USER.getExternalId(), "" );
					if ( output != null ) {
						String outputString = new String( output );
						SocratesApp.log( outputString );
					}
					
					// indicate new AV & RV settings
					if ( Utility.isStringNullOrEmpty( apid ) ) return;
					// For an opted-in user this builds { "AV" : "true", "RV" : "false" }; AV is
					// sent as a quoted string, and RV is always "false".
					String settingsData = 
						"{ " + 
							"\"AV\" : " + "\"" + ( userOptedIntoAVNotifications ) + "\", " + 
							"\"RV\" : " + "\"false\" " + 
						"}";
					output = API.getBytesForURLPost( SocratesApp.getAppResources().getString( R.string.push_service_host ) + "/subscriptions/devices/" + apid + "/update", settingsData );
					if ( output != null ) {
						String outputString = new String( output );
						SocratesApp.log( outputString );
					}
				}
			}
		} finally {
			if ( wl != null ) wl.release();
		}
	}
}
