package com.cyrerix.SugarDrone.Utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.Service.CoverLetterSyncAdapterService;
import com.cyrerix.SugarDrone.Service.DetachUserFromCBPushNotificationService;
import com.cyrerix.SugarDrone.Service.ResumeSyncAdapterService;
import com.cyrerix.SugarDrone.Service.SavedJobSyncAdapterService;
import com.cyrerix.SugarDrone.SocratesApp;
import com.facebook.Session;
import com.urbanairship.push.PushManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utility {

	/**
	 * Place found by reverse geocoding; any field may be null.
	 */
	public static class LocationHolder {
		public String countryCode;
		public String city;
		public String state;
	}

	public static boolean isStringNullOrEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	public static String stripNullCharsFromString(String value) {
		return value == null ? null : value.replace("\u0000", "");
	}

	/**
	 * Wraps the value in a CDATA section; null gives an empty section. A "]]>" inside the value is
	 * split over two sections.
	 */
	public static String addCDataTag(String value) {
		if (value == null) {
			value = "";
		}
		return "<![CDATA[" + value.replace("]]>", "]]]]><![CDATA[>") + "]]>";
	}

	/**
	 * Removes anchor tags and keeps the text they enclose.
	 */
	public static String stripLinks(String html) {
		return html == null ? null : html.replaceAll("(?i)</?a(\\s[^>]*)?>", "");
	}

	public static String get64EncodingFileContent(File file) {
		try (InputStream in = new FileInputStream(file)) {
			return Base64.encodeToString(API.readStream(in), Base64.DEFAULT);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getAPIDomainForDeviceLocale() {
		return SocratesApp.getAppResources().getString(R.string.api_host);
	}

	public static String getAPIDomainForSearch(Context context) {
		return context.getString(R.string.api_host);
	}

	public static HashMap<String, String> getDefaultHeadersForCBAPI() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("DeveloperKey", SocratesApp.getAppResources().getString(R.string.cb_api_key));
		headers.put("Content-Type", "text/xml");
		return headers;
	}

	public static String getDeviceHostSite() {
		return AppPreferences.getDefaultHostSiteForDevice(SocratesApp.getContext());
	}

	public static String getDeviceLanguage() {
		return SocratesApp.getAppResources().getConfiguration().locale.getLanguage();
	}

	/**
	 * Maps an ISO country code to its host site (GB is UK). Countries without a host site of their
	 * own, and empty input, give "US".
	 */
	public static String getHostSiteForCountry(String countryCode) {
		if (isStringNullOrEmpty(countryCode)) {
			return "US";
		}
		String hostSite = countryCode.equalsIgnoreCase("GB") ? "UK" : countryCode.toUpperCase();
		for (String key : SocratesApp.getAppResources().getStringArray(R.array.searchable_countries_keys)) {
			if (key.equalsIgnoreCase(hostSite)) {
				return hostSite;
			}
		}
		return "US";
	}

	public static String getCountryCodeForHostSite(String hostSite) {
		return hostSite.equalsIgnoreCase("UK") ? "GB" : hostSite.toUpperCase();
	}

	/**
	 * Only the US site lists nationwide jobs.
	 */
	public static boolean countryHasNationwideJobs(String hostSite) {
		return "US".equalsIgnoreCase(hostSite);
	}

	public static boolean arrayContainsString(List<String> list, String value) {
		if (list != null) {
			for (String item : list) {
				if (item != null && item.equalsIgnoreCase(value)) {
					return true;
				}
			}
		}
		return false;
	}

	public static int getItemPosition(String[] items, String value) {
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}

	public static int getDaysSinceDate(Date date) {
		return (int) ((System.currentTimeMillis() - date.getTime()) / (24L * 60 * 60 * 1000));
	}

	/**
	 * Parses a JSON date such as "/Date(1400000000000)/" or "/Date(1400000000000-0500)/" (UTC
	 * milliseconds). Anything unreadable gives the current date.
	 */
	public static Date jsonToDate(String json) {
		if (json != null) {
			Matcher m = Pattern.compile("-?\\d+").matcher(json);
			if (m.find()) {
				return new Date(Long.parseLong(m.group()));
			}
		}
		return new Date();
	}

	/**
	 * Job links end with the job DID, e.g. /job/J3H1234567890.
	 */
	public static String getJobDIDFromURI(Uri uri) {
		return uri.getLastPathSegment();
	}

	/**
	 * Search links carry the search as query parameters, e.g. /jobs?keywords=nurse&location=Chicago.
	 * A link without keywords gives the empty keyword.
	 */
	public static String getKeywordsFromURI(Uri uri) {
		String keywords = uri.getQueryParameter("keywords");
		return keywords != null ? keywords : "";
	}

	public static String getLocationFromURI(Uri uri) {
		return uri.getQueryParameter("location");
	}

	/**
	 * Blocking reverse geocode; never null, but the fields stay null when nothing is found.
	 */
	public static LocationHolder getLocation(Context context, double latitude, double longitude) {
		LocationHolder holder = new LocationHolder();
		try {
			Geocoder geocoder = new Geocoder(context, SocratesApp.getAppResources().getConfiguration().locale);
			List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				holder.countryCode = address.getCountryCode();
				holder.city = !isStringNullOrEmpty(address.getLocality()) ? address.getLocality() : address.getSubAdminArea();
				holder.state = address.getAdminArea();
			}
		} catch (IOException e) {
			SocratesApp.log(e.toString());
		}
		return holder;
	}

	/**
	 * "City, State" (or just "City") for coordinates given as text, or null when no city is found.
	 */
	public static String getLocationString(Context context, String latitude, String longitude) {
		LocationHolder holder;
		try {
			holder = getLocation(context, Double.parseDouble(latitude.trim()), Double.parseDouble(longitude.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
		if (isStringNullOrEmpty(holder.city)) {
			return null;
		}
		return isStringNullOrEmpty(holder.state) ? holder.city : holder.city + ", " + holder.state;
	}

	@SuppressWarnings("deprecation")
	public static void setViewBackground(View view, Drawable background) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(background);
		} else {
			view.setBackgroundDrawable(background);
		}
	}

	/**
	 * The WebView form autocomplete popup of Android 4.1-4.3 crashes on some devices, so form data
	 * is not saved there.
	 */
	@SuppressWarnings("deprecation")
	public static void disableWebViewAutoCompleteForDevicesThatCrash(WebView webView) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			webView.getSettings().setSaveFormData(false);
		}
	}

	/**
	 * Push needs Google's push service, which Kindle Fire devices lack.
	 */
	public static boolean deviceSupportsPushNotifications() {
		return !SocratesApp.isKindleFire();
	}

	public static void enablePushNotifications() {
		if (deviceSupportsPushNotifications()) {
			PushManager.shared().enablePush();
		}
	}

	public static void disablePushNotifications() {
		if (deviceSupportsPushNotifications()) {
			PushManager.shared().disablePush();
		}
	}

	public static void detachUserFromCBPushNotificationService() {
		Context context = SocratesApp.getContext();
		context.startService(new Intent(context, DetachUserFromCBPushNotificationService.class));
	}

	public static void signOutFacebook() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
	}

	/**
	 * Starts the resume, cover letter and saved job syncs; each service checks for a signed-in
	 * user itself.
	 */
	public static void syncAll(Context context) {
		syncResumes(context);
		context.startService(new Intent(context, CoverLetterSyncAdapterService.class));
		context.startService(new Intent(context, SavedJobSyncAdapterService.class));
	}

	public static void syncResumes(Context context) {
		context.startService(new Intent(context, ResumeSyncAdapterService.class));
	}

	/**
	 * Sends the one locally saved job to the server.
	 */
	public static void syncSavedJobs(Context context, String did) {
		context.startService(new Intent(context, SavedJobSyncAdapterService.class).putExtra("savedJobDID", did));
	}
}
