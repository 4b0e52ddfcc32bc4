/*
 * Persists the app's flags, defaults, timestamps and counters in one private SharedPreferences
 * file, each exposed as a static typed getter or setter. Every public accessor goes through one of
 * eight private helpers that open the file by name and either read one key with a default or write
 * one key and commit it synchronously. No state is held in memory, so every read reflects the last
 * committed write. A few getters compute their result from stored values: the after-apply opt-in
 * also requires the notifications flag, the host-site getters upper-case their value, and push
 * eligibility compares the installed version code with a stored minimum. setValueForKey accepts
 * string values for a fixed set of keys and converts them to boolean or int, and
 * getNextPushNotificationId hands out a sequence of ids that wraps around.
 */
package com.cyrerix.SugarDrone.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public class AppPreferences
{
	/**
	 * Every accessor opens this file with Context.MODE_PRIVATE. All the key strings below
	 * are what is persisted, so changing one, including a misspelling, makes existing installs
	 * fall back to the default.
	 */
	private static final String PREFERENCE_FILE = "com.cyrerix.SugarDrone.PREFERENCE_FILE";
	
	/**
	 * Each constant's string value, not its Java name, is the stored key. For example, the
	 * after-apply opt-in constant persists under "userIsOptedInToPushNotifications".
	 */
	private static final String ASKED_USER_TO_OPT_IN_TO_PUSH_NOTIFICATIONS = "askedUserToOptInToPushNotifications";
	private static final String USER_IS_OPTED_IN_TO_AFTER_APPLY_NOTIFICATIONS = "userIsOptedInToPushNotifications";
	private static final String PRIVACY_POLICY_ACCEPTED = "privacyAccepted276";
	private static final String FLURRY_ENABLED = "AndroidAppFlurryEnabled";
	/**
	 * This class has no setter for this flag, so setValueForKey is the only place here that writes
	 * it. Until it is written, it reads as true.
	 */
	private static final String NOTIFICATIONS_ENABLED = "AndroidAppShouldCreateLocalNotifications";
	private static final String NETWORK_STATE_CHANGE_NOTIFICATIONS_ENABLED = "AndroidAppShouldCreateNetworkStateNotifications";
	private static final String DID_SHOW_NETWORK_DISCONNECTED_MESSAGE = "didShowNetworkDisconnectedMessage";
	private static final String LAST_SYNC_DATE = "lastSyncDate";
	private static final String LAST_SYNC_DATE_MILLIS = "lastSyncDateMillis";
	private static final String DID_SET_HOST_SITE_DEFAULTS = "didSetHostSiteDefaults";
	private static final String DEFAULT_HOST_SITE_FOR_SEARCH = "defaultHostSiteForSearch";
	private static final String DEFAULT_HOST_SITE_FOR_DEVICE = "defaultHostSiteForDeivce";
	private static final String DEFAULT_CITY = "defaultCity";
	private static final String DEFAULT_STATE = "defaultState";
	private static final String TIME_OF_LAST_APP_DEFAULTS_CALL_MILLIS = "lastAppDefaultsCallMilis";
	private static final String USER_HAS_OPENED_NAVIGATION_DRAWER = "userHasOpenedNavigationDrawer";
	private static final String LAST_PUSH_NOTIFICATION_ID = "lastPushNotificationId";
	private static final String APID = "APID";
	private static final String USER_IS_OPTED_IN_TO_APPLICATION_VIEWED_NOTIFICATIONS = "userIsOptedInToApplicationViewedNotifications";
	/**
	 * Read as an int by getAppIsMinVersionForPushNotifications and written only through
	 * setValueForKey.
	 */
	private static final String PUSH_NOTIFICATIONS_MIN_VERSION = "AndroidAppPushNotificationsMinVersion";
	private static final String LAST_SEEN_APP_VERSION = "lastSeenAppVersion";
	private static final String DID_SHOW_WHATS_NEW_DIALOG = "didShowWhatsNewDialog278";
	private static final String SHOULD_SAVE_APPLICATION_ANSWERS = "shouldSaveApplicationAnswers";
	
	
	/**
	 * Each setter writes one key in its own commit(), which blocks until the file is written. The
	 * boolean result of commit() is discarded, so a failed write goes unnoticed.
	 */
	private static void setBoolean(Context appContext, String key, boolean value)
	{
		SharedPreferences sharedPreferences = appContext.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	private static void setString(Context appContext, String key, String value) 
	{
		SharedPreferences sharedPreferences = appContext.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	private static void setInt(Context appContext, String key, int value) 
	{
		SharedPreferences sharedPreferences = appContext.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	private static void setLong(Context appContext, String key, long value)
	{
		SharedPreferences sharedPreferences = appContext.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * Each getter returns the supplied default when the key is absent. SharedPreferences throws
	 * ClassCastException if the key holds a value of a different type.
	 */
	private static boolean getBoolean(Context appContext, String key, boolean defaultValue) 
	{
		SharedPreferences sharedPreferences = appContext.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(key, defaultValue);
	}
	
	private static String getString(Context appContext, String key, String defaultValue) 
	{
		SharedPreferences sharedPreferences = appContext.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		return sharedPreferences.getString(key, defaultValue);
	}
	
	private static int getInt(Context appContext, String key, int defaultValue) 
	{
		SharedPreferences sharedPreferences = appContext.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		return sharedPreferences.getInt(key, defaultValue);
	}
	
	private static long getLong(Context appContext, String key, long defaultValue)
	{
		SharedPreferences sharedPreferences = appContext.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		return sharedPreferences.getLong(key, defaultValue);
	}
	
	public static boolean getAskedUserToOptInToPushNotifcations(Context appContext) 
	{
		return getBoolean(appContext, ASKED_USER_TO_OPT_IN_TO_PUSH_NOTIFICATIONS, false);
	}

	public static void setAskedUserToOptInToPushNotifcations(Context appContext, boolean value) 
	{
		setBoolean(appContext, ASKED_USER_TO_OPT_IN_TO_PUSH_NOTIFICATIONS, value);
	}
	
	public static boolean getUserIsOptedInToAfterApplyNotifications(Context appContext) 
	{
		// The && short-circuits. When the global notifications flag is false, the result is false
		// without reading the opt-in key, whatever that key holds.
		return getNotificationsEnabled(appContext) && getBoolean(appContext, USER_IS_OPTED_IN_TO_AFTER_APPLY_NOTIFICATIONS, false);
	}
	
	public static void setUserIsOptedInToAfterApplyNotifications(Context appContext, boolean value) 
	{
		setBoolean(appContext, USER_IS_OPTED_IN_TO_AFTER_APPLY_NOTIFICATIONS, value);
	}
	
	public static boolean getUserAcceptedPrivacyPolicy(Context appContext) 
	{
		return getBoolean(appContext, PRIVACY_POLICY_ACCEPTED, false);
	}
	
	public static void setUserAcceptedPrivacyPolicy(Context appContext, boolean value) 
	{
		setBoolean(appContext, PRIVACY_POLICY_ACCEPTED, value);
	}
	
	public static boolean getFlurryEnabled(Context appContext) 
	{
		// Defaults to true, so analytics counts as enabled until something writes false.
		return getBoolean(appContext, FLURRY_ENABLED, true);
	}
	
	public static void setFlurryEnabled(Context appContext, boolean value)
	{
		setBoolean(appContext, FLURRY_ENABLED, value);
	}

	public static boolean getNotificationsEnabled(Context appContext) 
	{
		return getBoolean(appContext, NOTIFICATIONS_ENABLED, true);
	}
	
	public static boolean getNetworkStateChangeNotificationsEnabled(Context appContext)
	{
		return getBoolean(appContext, NETWORK_STATE_CHANGE_NOTIFICATIONS_ENABLED, true);
	}
	
	public static void setNetworkStateChangeNotificationsEnabled(Context appContext, boolean value)
	{
		setBoolean(appContext, NETWORK_STATE_CHANGE_NOTIFICATIONS_ENABLED, value);
	}
	
	public static boolean getDidPreviouslyShowNetworkDisconnectedMessage(Context appContext)
	{
		return getBoolean(appContext, DID_SHOW_NETWORK_DISCONNECTED_MESSAGE, false);
	}
	
	public static void setDidPreviouslyShowNetworkDisconnectedMessage(Context appContext, boolean value)
	{
		setBoolean(appContext, DID_SHOW_NETWORK_DISCONNECTED_MESSAGE, value);
	}
	
	public static String getLastSyncDate(Context appContext) 
	{
		// Until a sync date is stored, callers get the literal "Never" instead of a date string.
		return getString(appContext, LAST_SYNC_DATE, "Never");
	}
	
	public static void setLastSyncDate(Context appContext, String value) 
	{
		setString(appContext, LAST_SYNC_DATE, value);
	}
	
	public static boolean getDidSetHostSiteDefaults(Context appContext)
	{
		return getBoolean(appContext, DID_SET_HOST_SITE_DEFAULTS, false);
	}
	
	public static void setDidSetHostSiteDefaults(Context appContext, boolean value)
	{
		setBoolean(appContext, DID_SET_HOST_SITE_DEFAULTS, value);
	}
	
	public static String getDefaultHostSiteForSearch(Context appContext)
	{
		// The stored value is upper-cased on every read. A stored "gb" comes back as "GB", and an
		// absent key gives "US".
		return getString(appContext, DEFAULT_HOST_SITE_FOR_SEARCH, "US").toUpperCase();
	}
	
	public static void setDefaultHostSiteForSearch(Context appContext, String value)
	{
		// Passing null to putString removes the key, so the next read falls back to "US".
		setString(appContext, DEFAULT_HOST_SITE_FOR_SEARCH, value);
	}
	
	public static String getDefaultHostSiteForDevice(Context appContext)
	{
		return getString(appContext, DEFAULT_HOST_SITE_FOR_DEVICE, "US").toUpperCase();
	}
	
	public static void setDefaultHostSiteForDevice(Context appContext, String value)
	{
		setString(appContext, DEFAULT_HOST_SITE_FOR_DEVICE, value);
	}
	
	public static String getDefaultCity(Context appContext)
	{
		// An absent city reads as an empty string, never null.
		return getString(appContext, DEFAULT_CITY, "");
	}
	
	public static void setDefaultCity(Context appContext, String value)
	{
		setString(appContext, DEFAULT_CITY, value);
	}
	
	public static String getDefaultState(Context appContext)
	{
		return getString(appContext, DEFAULT_STATE, "");
	}
	
	public static void setDefaultState(Context appContext, String value)
	{
		setString(appContext, DEFAULT_STATE, value);
	}

	public static Long getLastSyncDateMillis(Context appContext) 
	{
		// A zero result means no sync time was ever stored. The primitive long is boxed on return.
		return getLong(appContext, LAST_SYNC_DATE_MILLIS, 0);
	}
	
	public static void setLastSyncDateMillis(Context appContext, Long value) 
	{
		// The Long is unboxed before it is stored, so passing null throws NullPointerException.
		setLong(appContext, LAST_SYNC_DATE_MILLIS, value);
	}
	
	public static long getLastAppDefaultsCallMillis(Context appContext) 
	{
		return getLong(appContext, TIME_OF_LAST_APP_DEFAULTS_CALL_MILLIS, 0);
	}
	
	public static void setLastAppDefaultsCallMillis(Context appContext, long value) 
	{
		setLong(appContext, TIME_OF_LAST_APP_DEFAULTS_CALL_MILLIS, value);
	}
	
	public static boolean getUserHasOpenedNavigationDrawer(Context appContext)
	{
		return getBoolean(appContext, USER_HAS_OPENED_NAVIGATION_DRAWER, false);
	}
	
	public static void setUserHasOpenedNavigationDrawer(Context appContext, boolean value)
	{
		setBoolean(appContext, USER_HAS_OPENED_NAVIGATION_DRAWER, value);
	}

	/**
	 * Returns the stored counter and stores the counter plus one, so each call yields a new id
	 * within this process. For example, a stored 5 gives 5 and leaves 6. A stored
	 * Integer.MAX_VALUE is treated as 0, which leaves 1 and returns 0, so the ids stay within 0 to
	 * MAX_VALUE - 1. The synchronized keyword locks the class, so two concurrent callers cannot
	 * read the same value.
	 */
	public static synchronized int getNextPushNotificationId(Context appContext)
	{
		int nextId = getInt(appContext, LAST_PUSH_NOTIFICATION_ID, 0);
		
		//if the last push notification id is int.maxVal, simply reset it to 0
		if(nextId == Integer.MAX_VALUE)
		{
			nextId = 0;
		}
		
		// The pre-increment stores the next value, and the return below subtracts the one just
		// added.
		setInt(appContext, LAST_PUSH_NOTIFICATION_ID, ++nextId);
		
		return nextId - 1;
	}
	
	public static void setAPID(Context appContext, String value)
	{
		setString(appContext, APID, value);
	}
	
	public static String getAPID(Context appContext)
	{
		// An empty string means no APID has been stored.
		return getString(appContext, APID, "");
	}
	
	public static void setUserIsOptedInToApplicationViewedNotifications(Context appContext, boolean value)
	{
		setBoolean(appContext, USER_IS_OPTED_IN_TO_APPLICATION_VIEWED_NOTIFICATIONS, value);
	}
	
	public static boolean getUserIsOptedInToApplicationViewedNotifications(Context appContext)
	{
		return getBoolean(appContext, USER_IS_OPTED_IN_TO_APPLICATION_VIEWED_NOTIFICATIONS, false);
	}
	
	/**
	 * Returns false when the package lookup fails. When no minimum has been stored, the default of
	 * 0 makes any installed version code pass.
	 */
	public static boolean getAppIsMinVersionForPushNotifications(Context appContext)
	{
		boolean result = false;
		final int CURRENT_APP_VERSION_CODE;
		
		try 
		{
			// Reads this app's own installed version code. The lookup by its own package name is
			// what can raise NameNotFoundException.
			CURRENT_APP_VERSION_CODE = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
			
			//if the current app version code is >= the min version code for push notifications, this app can receive push notifications
			result = (CURRENT_APP_VERSION_CODE >= getInt(appContext, PUSH_NOTIFICATIONS_MIN_VERSION, 0));
		} 
		catch (PackageManager.NameNotFoundException nameNotFoundException) 
		{
			
		}
		
		return result;
	}
	
	public static void setLastSeenAppVersion(Context appContext, int value)
	{
		setInt(appContext, LAST_SEEN_APP_VERSION, value);
	}
	
	public static int getLastSeenAppVersion(Context appContext)
	{
		return getInt(appContext, LAST_SEEN_APP_VERSION, 0);
	}
	
	public static void setDidShowWhatsNewDialog(Context appContext, boolean value)
	{
		setBoolean(appContext, DID_SHOW_WHATS_NEW_DIALOG, value);
	}
	
	public static boolean getDidShowWhatsNewDialog(Context appContext)
	{
		return getBoolean(appContext, DID_SHOW_WHATS_NEW_DIALOG, false);
	}
	
	public static void setShouldSaveApplicationAnswers(Context appContext, boolean value)
	{
		setBoolean(appContext, SHOULD_SAVE_APPLICATION_ANSWERS, value);
	}
	
	public static boolean getShouldSaveApplicationAnswers(Context appContext)
	{
		// Defaults to true, but resetPrefsForLoggedOutUser writes false explicitly, so a reset
		// user no longer gets the default.
		return getBoolean(appContext, SHOULD_SAVE_APPLICATION_ANSWERS, true);
	}
	
	/**
	 * Clears the three notification keys and the save-answers flag in four separate commits. The
	 * writes are not atomic, so a failure partway can leave some keys reset and others unchanged.
	 */
	public static void resetPrefsForLoggedOutUser(Context appContext)
	{
		setUserIsOptedInToAfterApplyNotifications(appContext, false);
		setUserIsOptedInToApplicationViewedNotifications(appContext, false);
		setAskedUserToOptInToPushNotifcations(appContext, false);
		setShouldSaveApplicationAnswers(appContext, false);
	}
	
	/**
	 * Applies a string value to one of eight listed keys. A key outside that list is ignored
	 * without error, and a null key or value throws NullPointerException. For example,
	 * (FLURRY_ENABLED, "FALSE") stores false, (FLURRY_ENABLED, "0") stores false,
	 * (PUSH_NOTIFICATIONS_MIN_VERSION, "42") stores int 42, and "abc" for any listed key stores
	 * nothing.
	 */
	public static void setValueForKey(Context appContext, String key, String value)
	{
		if(key.equals(ASKED_USER_TO_OPT_IN_TO_PUSH_NOTIFICATIONS) || 
		   key.equals(USER_IS_OPTED_IN_TO_APPLICATION_VIEWED_NOTIFICATIONS) ||
		   key.equals(USER_IS_OPTED_IN_TO_AFTER_APPLY_NOTIFICATIONS) ||
		   key.equals(PRIVACY_POLICY_ACCEPTED) ||
		   key.equals(FLURRY_ENABLED) ||
		   key.equals(NOTIFICATIONS_ENABLED) ||
		   key.equals(NETWORK_STATE_CHANGE_NOTIFICATIONS_ENABLED) ||
		   key.equals(PUSH_NOTIFICATIONS_MIN_VERSION))
		{
			//try to see if the value is a valid boolean.  if not, try to cast it as an int.  if it fails, do nothing
			if(value.toLowerCase().equals("true") || value.toLowerCase().equals("false"))
			{
				// The comparison above is case-insensitive, and so is Boolean.valueOf. "True" and
				// "TRUE" therefore both store true.
				setBoolean(appContext, key, Boolean.valueOf(value));
			}
			else
			{
				
				try
				{
					// Integer.valueOf accepts an optional sign and decimal digits only. "1.0" or "
					// 1" throws NumberFormatException, and the catch below then drops the value.
					int intval = Integer.valueOf(value);
					// only the min version key is read as an int; a flag key stores 0 as false and any other number as true
					if(key.equals(PUSH_NOTIFICATIONS_MIN_VERSION))
						setInt(appContext, key, intval);
					else
						setBoolean(appContext, key, intval != 0);
				}
				catch(NumberFormatException nfe)
				{
					
				}
			}
		}	
	}
}
