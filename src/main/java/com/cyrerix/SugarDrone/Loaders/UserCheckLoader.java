/*
 * Checks a user's login against the user API, with either email and password or a Facebook access
 * token, and turns the XML reply into a UserCheckModel. Each method puts SiteID and HostSite in
 * the query string, posts the developer key, test flag and credentials as a payload built from an
 * insertion-ordered map, and then reads status and external id nodes from the reply. Known status
 * strings set the model's status, and nodes that are missing or empty leave those fields as the
 * model was constructed.
 */
package com.cyrerix.SugarDrone.Loaders;

import com.cyrerix.SugarDrone.Models.UserCheckModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.API;
import com.cyrerix.SugarDrone.Utils.Utility;
import com.cyrerix.SugarDrone.Utils.XMLNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class UserCheckLoader 
{
	/**
	 * Posts the email and password to the user check endpoint and maps its reply into a model.
	 */
	public static UserCheckModel load(String paramEmail, String paramPassword, boolean paramIsTest)
	{
		
		String domain = Utility.getAPIDomainForDeviceLocale();
		
		String url = domain + "/v1/user/checkexisting";
		url = API.appendQueryString(url, "SiteID", SocratesApp.getSiteId());
		url = API.appendQueryString(url, "HostSite", Utility.getDeviceHostSite());

		// LinkedHashMap keeps insertion order, so the payload lists the fields in the order they
		// are put.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("DeveloperKey", SocratesApp.getAppResources().getString(R.string.cb_api_key));
		params.put("Test", String.valueOf(paramIsTest));
		params.put("Email", paramEmail);
		params.put("Password", paramPassword);

		byte[] responseData = API.getBytesForURLPost(url, API.buildPayload(params));

		XMLNode doc = new XMLNode(responseData);
		UserCheckModel model = new UserCheckModel();

		
		XMLNode statusNode = doc.nodeForXpath("./ResponseUserCheck/UserCheckStatus");
		
		// A missing or empty status node leaves the status as the new model had it.
		if (statusNode != null && !Utility.isStringNullOrEmpty(statusNode.getElementStringValue()))
		{
			String status = statusNode.getElementStringValue();

			// Exactly three status strings are mapped, and any other string also leaves the status
			// unchanged.
			if(status.equals("EmailExistsPasswordsMatch"))
			{
				model.setStatus(UserCheckModel.Statuses.Success);
			}
			else if(status.equals("EmailDoesNotExist"))
			{
				model.setStatus(UserCheckModel.Statuses.UnregisteredEmail);					
			}
			else if(status.equals("EmailExistsPasswordsDoNotMatch"))
			{
				model.setStatus(UserCheckModel.Statuses.IncorrectPassword);
			}
		}

		XMLNode idNode = doc.nodeForXpath("./ResponseUserCheck/ResponseExternalID");
		
		if(idNode != null && !(Utility.isStringNullOrEmpty(idNode.getElementStringValue())))
			model.setExternalId(idNode.getElementStringValue());

		
		XMLNode tempPasswordNode = doc.nodeForXpath("./ResponseUserCheck/ResponseTempPassword");
		
		// The temporary password flag is set only when the node has text, which is then read as a
		// boolean.
		if(tempPasswordNode != null && !(Utility.isStringNullOrEmpty(tempPasswordNode.getElementStringValue())))
			model.setIsTemporaryPassword(tempPasswordNode.getElementBooleanValue());

		
		return model;
	}

	/**
	 * Posts a Facebook access token to the social login endpoint and maps its reply.
	 */
	public static UserCheckModel loadFromFacebook(String facebookToken, boolean paramIsTest)
	{
		
		String url = Utility.getAPIDomainForDeviceLocale() + "/v1/socialauth/login.XML";
				
		url = API.appendQueryString(url, "SiteID", SocratesApp.getSiteId());
		url = API.appendQueryString(url, "HostSite", Utility.getDeviceHostSite());

		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("DeveloperKey", SocratesApp.getAppResources().getString(R.string.cb_api_key));
		params.put("Test", String.valueOf(paramIsTest));
		params.put("AuthType", "Facebook");
		params.put("AppId", SocratesApp.getAppResources().getString(R.string.facebook_appid));
		params.put("AccessToken", facebookToken);
		// HostSite goes in the body here as well as in the query string.
		params.put("HostSite", Utility.getDeviceHostSite());

		byte[] responseData = API.getBytesForURLPost(url, API.buildPayload(params));

		XMLNode doc = new XMLNode(responseData);
		UserCheckModel model = new UserCheckModel();

		
		XMLNode statusNode = doc.nodeForXpath("./ResponseSocialAuthLogin/Status");
		
		if (statusNode != null && !Utility.isStringNullOrEmpty(statusNode.getElementStringValue()))
		{
			String status = statusNode.getElementStringValue();

			// Only "Success" is mapped; any other status leaves the model's status as constructed.
			if(status.equals("Success"))
			{
				model.setStatus(UserCheckModel.Statuses.Success);
			}
		}

		XMLNode idNode = doc.nodeForXpath("./ResponseSocialAuthLogin/ExternalUserID");
		
		// The external user id is copied only when the node exists and has text.
		if(idNode != null && !(Utility.isStringNullOrEmpty(idNode.getElementStringValue())))
		{
			model.setExternalId(idNode.getElementStringValue());
		}
		
		return model;
	}
}
