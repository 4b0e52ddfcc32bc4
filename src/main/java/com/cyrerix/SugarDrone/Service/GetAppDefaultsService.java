/*
 * Throttles calls for app configuration defaults. Once the configured interval has passed since
 * the last recorded call, it fetches the AppConfiguration XML from the device locale's API domain.
 * Each child element is then saved as a preference keyed by its element name.
 */
package com.cyrerix.SugarDrone.Service;

import android.app.IntentService;
import android.content.Intent;

import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.API;
import com.cyrerix.SugarDrone.Utils.AppPreferences;
import com.cyrerix.SugarDrone.Utils.Utility;
import com.cyrerix.SugarDrone.Utils.XMLNode;

import java.util.List;

public class GetAppDefaultsService extends IntentService{
	
	
	public GetAppDefaultsService(){
		super("GetAppDefaultsService");
	}
	
	
	@Override
	public void onHandleIntent(Intent intent) {

		/**
		 * How many milliseconds before calling server for app defaults again
		 */
		long mDelay = SocratesApp.getAppResources().getInteger(R.integer.milliseconds_between_app_default_settings_call);

		long mLastAppDefaultsCallTime = AppPreferences.getLastAppDefaultsCallMillis(this);

		/**
		 * If it has been more than mDelay milliseconds since last app defaults
		 * call, call again.
		 */

		long mNextPollTime = mLastAppDefaultsCallTime + mDelay;
		if (System.currentTimeMillis() >= mNextPollTime) {
			// The call time is stored before the request is made, so a failed request still waits
			// out the full delay before the next try.
			AppPreferences.setLastAppDefaultsCallMillis(this, System.currentTimeMillis());

			// Get CB app defaults
			String url = Utility.getAPIDomainForDeviceLocale() + "/API/JobSeeker/Mobile/AppConfiguration.aspx";
			url = API.appendQueryString(url, "DeveloperKey", SocratesApp.getAppResources().getString(R.string.cb_api_key));
			url = API.appendQueryString(url, "SiteID", SocratesApp.getSiteId());

			byte[] responseBody = API.getBytesForURLRequest(url);
			XMLNode root = new XMLNode(responseBody);
			root = root.nodeForXpath("./ResponseAppConfiguration/AppConfiguration");
			// When the xpath finds no AppConfiguration node, root is null and no preference
			// changes.
			if(root != null){
				List<XMLNode> nodes = root.nodesForXpath("./*");

				for (XMLNode node : nodes) {
					String property = node.getElementName();
					String value = node.getElementStringValue();
					
					// Elements with an empty name or value are skipped, so a blank value never
					// overwrites a stored one; kept names and values are trimmed first.
					if(!Utility.isStringNullOrEmpty(property) && !Utility.isStringNullOrEmpty(value)){
						property = property.trim();
						value = value.trim();
						
						AppPreferences.setValueForKey(this, property, value);
					}
				}
			}
		}
	}
}
