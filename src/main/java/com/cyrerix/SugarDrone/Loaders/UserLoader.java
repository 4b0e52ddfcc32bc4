/*
 * Talks to a remote user API over HTTP POST and to a local content provider. Each network method
 * builds an ordered parameter map that starts with the developer key from app resources, encodes
 * it with API.buildPayload, posts it with API.getBytesForURLPost and walks the XML reply by XPath
 * to produce a boolean or a model. load and loadAndRegister also write the default device and
 * search host sites into AppPreferences. insert, select and delete share one content URI: insert
 * encrypts the external id and select decrypts it.
 */
package com.cyrerix.SugarDrone.Loaders;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cyrerix.SugarDrone.Models.UserModel;
import com.cyrerix.SugarDrone.Models.UserRegistrationModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.API;
import com.cyrerix.SugarDrone.Utils.AppPreferences;
import com.cyrerix.SugarDrone.Utils.Crypto;
import com.cyrerix.SugarDrone.Utils.DateConvert;
import com.cyrerix.SugarDrone.Utils.Utility;
import com.cyrerix.SugarDrone.Utils.XMLNode;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserLoader {

	public static boolean emailTemporaryPassword(String email) {
		String apiUrl = Utility.getAPIDomainForDeviceLocale() + "/v1/temporarypassword/sendemail.XML";
		
		Map<String, String> vars = new LinkedHashMap<String, String>();
		
		vars.put("DeveloperKey", SocratesApp.getAppResources().getString(R.string.cb_api_key));
		vars.put("Email", email);
		vars.put("HostSite", Utility.getDeviceHostSite());
		
		String postPayload = API.buildPayload(vars);
		byte[] result = API.getBytesForURLPost(apiUrl, postPayload);
		
		XMLNode tempPasswordRequestNode = (new XMLNode(result)).nodeForXpath("./ResponseTemporaryPasswordEmail");
		
		// Returns true only when the reply has a ResponseTemporaryPasswordEmail root and either
		// has no Errors child or the first Errors child's text is null or empty; a reply without
		// that root gives false.
		return ((tempPasswordRequestNode != null) && (tempPasswordRequestNode.nodesForXpath("Errors").size() == 0 || Utility.isStringNullOrEmpty(tempPasswordRequestNode.nodesForXpath("Errors").get(0).getElementStringValue())));
	}
	
	public static boolean changePassword(String paramExternalId, String paramOldPassword, String paramNewPassword) {
		String apiUrl = Utility.getAPIDomainForDeviceLocale() + "/v1/user/changepw";
		
		Map<String, String> vars = new LinkedHashMap<String, String>();
		
		vars.put("DeveloperKey", SocratesApp.getAppResources().getString(R.string.cb_api_key));
		// The Test flag follows the app's debug state rather than a caller argument, so debug
		// builds send true.
		vars.put("Test", String.valueOf(SocratesApp.isDebug(SocratesApp.getContext())));
		vars.put("ExternalID", paramExternalId);
		vars.put("OldPassword", paramOldPassword);
		vars.put("NewPassword", paramNewPassword);
		
		String postPayload = API.buildPayload(vars);
		byte[] result = API.getBytesForURLPost(apiUrl, postPayload);
		
		XMLNode changePasswordRequestNode = (new XMLNode(result)).nodeForXpath("./ResponseUserChangePW");
		
		if (changePasswordRequestNode != null) {
			
			XMLNode status = changePasswordRequestNode.nodeForXpath("Status");
			
			if (status != null) {
				// The comparison ignores case but is otherwise exact: "Success (Test)" gives true,
				// while "Successful", a missing Status node or a missing root falls through to
				// false.
				if (status.getElementStringValue().toLowerCase().equals("success") ||
						status.getElementStringValue().toLowerCase().equals("success (test)")) {
					return true;
				}
			}
			
		}
		return false;
	}
	
	/**
	 * Returns null when the reply has no ResponseUserInfo/UserInfo node; otherwise it returns a
	 * UserModel that is filled only from non-empty elements, so absent ones keep the model's
	 * defaults.
	 */
	public static UserModel load(String paramExternalId, String paramPassword, boolean paramIsTest) {
		UserModel loadedUser = null;
		
		String apiUrl = Utility.getAPIDomainForDeviceLocale() + "/v1/user/retrieve";
		// SiteID travels in the query string while the credentials go in the POST body.
		apiUrl = API.appendQueryString(apiUrl, "SiteID", SocratesApp.getSiteId());
		
		Map<String, String> vars = new LinkedHashMap<String, String>();
		
		vars.put("DeveloperKey", SocratesApp.getAppResources().getString(R.string.cb_api_key));
		vars.put("Test", String.valueOf(paramIsTest));
		vars.put("ExternalID", paramExternalId);
		vars.put("Password", paramPassword);
		
		String postPayload = API.buildPayload(vars);
		byte[] result = API.getBytesForURLPost(apiUrl, postPayload);
		
		XMLNode userNode = (new XMLNode(result)).nodeForXpath("./ResponseUserInfo/UserInfo");
		
		if (userNode != null) {
			loadedUser = new UserModel();
			
			XMLNode tmpNode = userNode.nodeForXpath("./Email");
			if (tmpNode != null) {
				if (!Utility.isStringNullOrEmpty(tmpNode.getElementStringValue())) {
					loadedUser.setEmail(tmpNode.getElementStringValue());
				}
			}
			
			// The external id comes from the caller, not from the reply, so a loaded model carries
			// the id used for the lookup.
			loadedUser.setExternalId(paramExternalId);
			
			tmpNode = userNode.nodeForXpath("./FirstName");
			if (tmpNode != null) {
				if (!Utility.isStringNullOrEmpty(tmpNode.getElementStringValue())) {
					loadedUser.setFirstName(tmpNode.getElementStringValue());
				}
			}
			
			tmpNode = userNode.nodeForXpath("./LastName");
			if (tmpNode != null) {
				if (!Utility.isStringNullOrEmpty(tmpNode.getElementStringValue())) {
					loadedUser.setLastName(tmpNode.getElementStringValue());
				}
			}
			
			tmpNode = userNode.nodeForXpath("./CountryCode");
			if (tmpNode != null) {
				if (!Utility.isStringNullOrEmpty(tmpNode.getElementStringValue())) {
					// A non-empty CountryCode changes app-wide preferences as a side effect: both
					// the device and the search default host site are set to the host site mapped
					// from that country.
					AppPreferences.setDefaultHostSiteForDevice(SocratesApp.getContext(), Utility.getHostSiteForCountry(tmpNode.getElementStringValue()));
					AppPreferences.setDefaultHostSiteForSearch(SocratesApp.getContext(), Utility.getHostSiteForCountry(tmpNode.getElementStringValue()));
				}
			}
		}
		
		return loadedUser;
	}
	
	/**
	 * Never returns null; the model carries a classified error on failure, and on success the new
	 * external id plus the name and email passed in.
	 */
	public static UserRegistrationModel loadAndRegister(String email, String password, String firstName, String lastName, String city, String state, String zip, String country, boolean isTest) {
		
		UserRegistrationModel registeredUser = new UserRegistrationModel();
		
		// The host site preferences are written before the request and stay set even if
		// registration fails.
		AppPreferences.setDefaultHostSiteForDevice(SocratesApp.getContext(), Utility.getHostSiteForCountry(country));
		AppPreferences.setDefaultHostSiteForSearch(SocratesApp.getContext(), Utility.getHostSiteForCountry(country));
		
		String apiUrl = Utility.getAPIDomainForDeviceLocale() + "/v2/user/create";
		apiUrl = API.appendQueryString(apiUrl, "SiteID", SocratesApp.getSiteId());
		
		Map<String, String> vars = new LinkedHashMap<String, String>();

		vars.put("DeveloperKey", SocratesApp.getAppResources().getString(R.string.cb_api_key));

		vars.put("Test", String.valueOf(isTest));
		
		vars.put("Email", email);

		vars.put("Password", password);
		vars.put("FirstName", firstName);
		vars.put("LastName", lastName);
		vars.put("City", city);
		vars.put("State", state);
		vars.put("PostalCode", zip);
		// country must be non-null, since toUpperCase is called on it directly.
		vars.put("CountryCode", country.toUpperCase());

		// Partner and event emails are always declined, and the service is asked to send its
		// email.
		vars.put("AllowPartnerEmails", "false");
		vars.put("AllowEventEmails", "false");
		vars.put("SendEmail", "true");
		
		vars.put("HostSite", Utility.getDeviceHostSite());
		
		String postPayload = API.buildPayload(vars);
		byte[] result = API.getBytesForURLPost(apiUrl, postPayload);
		
		XMLNode responseNode = (new XMLNode(result)).nodeForXpath("./ResponseUserCreate");
		
		// Stays null when the reply lacks a ResponseUserCreate root. In that case no error is set
		// here and the block below is skipped too, so neither success nor error is assigned and
		// the caller sees the model's defaults.
		List<XMLNode> errorNodes = null;
		
		if (responseNode != null) {
			errorNodes = responseNode.nodesForXpath("./Errors/Error");
		}
		
		if (errorNodes != null) {
			UserRegistrationModel.Error error = null;
			
			if (errorNodes.size() > 0) {
				// Only the first error is classified, by lowercase substring checks in a fixed
				// order where the first match wins. For example, "Password incomplete" maps to
				// BadPassword, and "Postal code invalid" becomes "postal code invalid" and maps to
				// InvalidPostalCode.
				String errorString = errorNodes.get(0).getElementStringValue().toLowerCase();
				
				if (errorString.contains("password")) {
					error = UserRegistrationModel.Error.BadPassword;
				}
				else if (errorString.contains("incomplete")) {
					error = UserRegistrationModel.Error.MissingInfo;
				}
				else if (errorString.contains("already exists")) {
					error = UserRegistrationModel.Error.AlreadyExists;
				}
				else if (errorString.contains("postal code")) {
					error = UserRegistrationModel.Error.InvalidPostalCode;
				}
				else {
					error = UserRegistrationModel.Error.UnknownFailure;
				}
			}
			
			// error stays null when the Errors/Error list is empty, which counts as no error.
			if (error != null) {
				registeredUser.setIsSuccess(false);
				registeredUser.setError(error);
			}
		}
		
		// The error is null here either when no errors came back or when the root was absent; the
		// responseNode check separates the two cases.
		if (registeredUser.getError() == null) {
			if (responseNode != null) {
				XMLNode externalIdNode = responseNode.nodeForXpath("./ResponseExternalID");
				
				if (externalIdNode != null && !Utility.isStringNullOrEmpty(externalIdNode.getElementStringValue())) {
					registeredUser.setExternalId(externalIdNode.getElementStringValue());
					registeredUser.setIsSuccess(true);
				}
				else {
					registeredUser.setIsSuccess(false);
					registeredUser.setError(UserRegistrationModel.Error.UnknownFailure);
				}
				
				registeredUser.setFirstName(firstName);
				registeredUser.setLastName(lastName);
				registeredUser.setEmail(email);
			}
		}
		
		return registeredUser;
	}
	
	/**
	 * Stores one user row stamped with the current time. The external id is encrypted with Crypto
	 * before it reaches the provider, and select relies on the same Crypto to reverse it.
	 */
	public static void insert(Context context, UserModel user) {
		ContentValues newValues = new ContentValues();
		newValues.put("rowCreated", DateConvert.ToSqlString(new Date()));
		newValues.put("email", user.getEmail());
		newValues.put("externalId", Crypto.encrypt(user.getExternalId()));
		newValues.put("firstName", user.getFirstName());
		newValues.put("lastName", user.getLastName());
		
		ContentResolver cr = context.getContentResolver();
		
		// insert, select and delete all use this same content URI, so all three must change
		// together.
		Uri dbUri = Uri.parse("content://com.cyrerix.SugarDrone.User/user/");
		cr.insert(dbUri, newValues);
	}
	
	/**
	 * Reads only the first row the provider returns and decrypts its external id; returns null
	 * when the cursor is empty.
	 */
	public static UserModel select(Context context) {
		UserModel result = null;
		
		ContentResolver cr = context.getContentResolver();
		
		Uri dbUri = Uri.parse("content://com.cyrerix.SugarDrone.User/user/");
		Cursor cursor = cr.query(dbUri, null, null, null, null);
		
		if (cursor.moveToFirst()) {
			result = new UserModel();
			
			result.setEmail(cursor.getString(cursor.getColumnIndex("email")));
			result.setExternalId(Crypto.decrypt(cursor.getString(cursor.getColumnIndex("externalId"))));
			result.setFirstName(cursor.getString(cursor.getColumnIndex("firstName")));
			result.setLastName(cursor.getString(cursor.getColumnIndex("lastName")));
		}
		// The cursor is closed in both the found and the empty case before returning.
		cursor.close();
		
		return result;
	}
	
	public static void delete(Context context) {
		ContentResolver cr = context.getContentResolver();
		
		Uri dbUri = Uri.parse("content://com.cyrerix.SugarDrone.User/user/");
		// No selection or arguments are passed, so the provider receives an unfiltered delete on
		// the user URI.
		cr.delete(dbUri, null, null);
	}
}
