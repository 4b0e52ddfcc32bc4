/*
 * Posts to the push service's detach_user endpoint for the device's stored APID and logs the
 * response body when one is returned. The call is skipped when no APID is saved.
 */
package com.cyrerix.SugarDrone.Service;

import android.app.IntentService;
import android.content.Intent;

import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.API;
import com.cyrerix.SugarDrone.Utils.AppPreferences;
import com.cyrerix.SugarDrone.Utils.Utility;

public class DetachUserFromCBPushNotificationService extends IntentService {

	public DetachUserFromCBPushNotificationService(){
		super("DetachUserFromCBPushNotificationService");
	}
	
	@Override
	public void onHandleIntent(Intent intent) {
		String apid = AppPreferences.getAPID(this);
		if(!Utility.isStringNullOrEmpty(apid)) {
			// The APID goes in the URL path, and the POST body is a single space.
			byte[] responseBody = API.getBytesForURLPost(SocratesApp.getAppResources().getString(R.string.push_service_host) + 
							"/devices/" + apid + "/detach_user", " ");

			if(responseBody != null){
				String response = new String(responseBody);
				SocratesApp.log(response);
			}
		}
	}
}
