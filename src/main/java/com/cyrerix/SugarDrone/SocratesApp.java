/*
 * Global application state and startup wiring for the app. onCreate stores the application context
 * and resources in static fields, since the static helpers here read those fields and work only
 * after it has run. It then installs crash reporting and an uncaught-exception handler, registers
 * a connectivity receiver, syncs the analytics opt-out with the saved preference, sets up push
 * handling on supported devices, and loads a Tag Manager container in the background. Google
 * Analytics hits are all sent through one lazily built tracker, tagged with a random per-process
 * anonymous id.
 */
package com.cyrerix.SugarDrone;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;

import com.cyrerix.SugarDrone.Loaders.UserLoader;
import com.cyrerix.SugarDrone.Models.UserModel;
import com.cyrerix.SugarDrone.Receivers.NetworkStateReceiver;
import com.cyrerix.SugarDrone.Receivers.PushNotificationReceiver;
import com.cyrerix.SugarDrone.Utils.AppPreferences;
import com.cyrerix.SugarDrone.Utils.Crypto;
import com.cyrerix.SugarDrone.Utils.GoogleAnalyticsExceptionParser;
import com.cyrerix.SugarDrone.Utils.Utility;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.BasicPushNotificationBuilder;
import com.urbanairship.push.PushManager;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.ExceptionHandler;

public class SocratesApp extends Application {

    // Contract (or Authority) strings for data synchronization
    public static final String SyncJobCategoryAuthority = "com.cyrerix.SugarDrone.JobCategory";
    public static final String SyncCoverLetterAuthority = "com.cyrerix.SugarDrone.CoverLetter";
    public static final String SyncResumeAuthority = "com.cyrerix.SugarDrone.Resume";
    public static final String SyncSavedJobAuthority = "com.cyrerix.SugarDrone.SavedJob";
    public static final String SyncUserAuthority = "com.cyrerix.SugarDrone.User";
    public static final String SyncSavedApplicationQuestionsAuthority = "com.cyrerix.SugarDrone.SavedApplicationQuestions";
    public static final String SyncPushNotificationTrackingAuthority = "com.cyrerix.SugarDrone.PushNotificationTracking";
    public static final String SyncSearchCriteriaAuthority = "com.cyrerix.SugarDrone.SearchCriteria";
    public static final String SyncViewedJobAuthority = "com.cyrerix.SugarDrone.ViewedJob";
    public static final String SyncApplyingJobAuthority = "com.cyrerix.SugarDrone.ApplyingJob";

    public static final String NetworkStateConnected = "NetworkStateConnected";
    public static final String NetworkStateDisconnected = "NetworkStateDisconnected";
    public static final String SyncCoverLetterStart = "SyncCoverLetterStart";
    public static final String SyncResumeStart = "SyncResumeStart";
    public static final String SyncSavedJobStart = "SyncSavedJobStart";
    public static final String SyncEnd = "SyncEnd";

    public static String SyncState = "";
    private static Context instance = null;
    private static Resources resources;
    private static boolean shouldLogToFlurry = true;

    public static Context getContext() {
        return instance;
    }

    public static UserModel USER = null;

    /**
     * Queries the loader only when no user is cached or the cached email is empty. A loader
     * exception is swallowed and leaves USER as it was. Returns true only when a user with a
     * non-empty email is cached afterwards.
     */
    public static boolean checkAndLoadUser(Context context) {
        if (USER == null || Utility.isStringNullOrEmpty(USER.getEmail())) {
            try {
                USER = UserLoader.select(context);
            } catch (Exception ex) {

            }
        }

        return (USER != null && !Utility.isStringNullOrEmpty(USER.getEmail()));
    }

    public static void log(String event) {

    }
    /**
     * Analytics events go out only while the opt-in flag is set; otherwise the event is dropped
     * without being queued.
     */
    public static void logFlurry(String event) {
        if (shouldLogToFlurry) {
            sendGAEvent(event);
        }
    }

    /**
     * Sets the Google Analytics opt-out to the inverse of the flag, so logFlurry and the library
     * agree. Needs onCreate to have run, because getContext() is read here.
     */
    public static void setShouldLogToFlurry(boolean value) {

        shouldLogToFlurry = value;
        GoogleAnalytics.getInstance(getContext()).setAppOptOut(!shouldLogToFlurry);
    }

    private static boolean isFreshStart = false;
    public static boolean getIsFreshStart() { return isFreshStart; }
    public static void setIsFreshStart(boolean value) { isFreshStart = value; }

    /**
     * Custom dimension 1 carries the anonymous id, so every event from one process run can be
     * grouped; the category is fixed and the action is the event name.
     */
    public static void sendGAEvent(String event) {
        Tracker t = getTracker();
        t.send(new HitBuilders.EventBuilder().setCustomDimension(1, getAnonymousId()).setCategory("FlurryAndroid").setAction(event).build());
    }

    /**
     * The screen name is set on the shared tracker, so it stays in place for later hits sent
     * through the same tracker.
     */
    public static void sendGAScreenView(String screenName) {
        Tracker t = getTracker();
        t.setScreenName(screenName);
        t.send(new HitBuilders.AppViewBuilder().setCustomDimension(1, getAnonymousId()).build());
    }

    public static void sendGAException(String threadName, Throwable ex, boolean isFatal) {
        getTracker().send(new HitBuilders.ExceptionBuilder()
                .setDescription(new GoogleAnalyticsExceptionParser().getDescription(threadName, ex))
                .setFatal(isFatal)
                .build());
    }

    /**
     * Synchronized so concurrent first callers build only one tracker; it relies on instance being
     * set, so it must not run before onCreate.
     */
    private static synchronized Tracker getTracker() {
        if (GATracker == null) {
            GATracker = GoogleAnalytics.getInstance(getContext()).newTracker(R.xml.ga_tracking);
        }
        return GATracker;
    }
    // Google Analytics constants and properties
    private final static String GTMID = "GTM-XXXXXXX";
    private static DataLayer GADataLayer;
    private static Tracker GATracker;
    private static synchronized DataLayer getDataLayer() {
        if (GADataLayer == null) {
            GADataLayer = TagManager.getInstance(getContext()).getDataLayer();
        }
        return GADataLayer;
    }

    private static String anonymousId;
    /**
     * Not synchronized and kept only in a static field, so a new MD5 of a random value is made for
     * each process.
     */
    public static String getAnonymousId() {
        if (anonymousId == null) {
            anonymousId = Crypto.md5(Crypto.getRandom());
        }
        return anonymousId;
    }
    public static String getDeviceID() {
        return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Suffixes the configured site id by device type. With site_id "abc" and screen_type "Tablet",
     * a regular device gives "abc_tablet" and a Kindle Fire gives "abc_kf", whatever the screen
     * type; an empty screen type leaves "abc".
     */
    public static String getSiteId() {
        String site_id = getAppResources().getString(R.string.site_id);
        String screen = getAppResources().getString(R.string.screen_type);
        if (isKindleFire()) {
            site_id += "_kf";
        } else if (!Utility.isStringNullOrEmpty(screen)) {
            site_id += "_" + screen.toLowerCase();
        }
        return site_id;
    }

    /**
     * An enumeration of which flow likely brought the user to the app
     */
    public enum AppStartType {
        Unknown,
        ApplicationViewedPushNotification,
        ApplySurveyLocalNotification,
        JobDetailsDeepLink,
        JobResultsDeepLink,
        HomePageDeepLink
    }

    /**
     * Static holder for the Tag Manager container. It stays null until the load callback in
     * onCreate runs, so callers must handle a null holder.
     */
    public static class ContainerHolderSingleton {
        private static ContainerHolder containerHolder;
        private ContainerHolderSingleton() {

        }
        public static ContainerHolder getContainerHolder() {
            return containerHolder;
        }
        public static void setContainerHolder(ContainerHolder c) {
            containerHolder = c;
        }
    }

    /**
     * Describes how our app was launched
     */
    private static AppStartType appStartType = AppStartType.Unknown;
    public static AppStartType getAppStartType(){ return appStartType; }
    public static void setAppStartType(AppStartType value) { appStartType = value; }

    public static final int instantApplyLimit = 50;

    @Override
    public void onCreate() {
        super.onCreate();

        // Register HockeyApp crash reporting
        checkForCrashes();

        // Set up a handler for uncaught exceptions
        mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        // The handler installed here reports the exception to analytics and then hands it to the
        // handler saved on the line above.
        Thread.setDefaultUncaughtExceptionHandler(mCaughtExceptionHandler);

        // Instantiate some singletons
        instance = this;
        resources = getResources();

        disableConnectionReuseIfNecessary();

        registerReceiver(new NetworkStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Read the analytics opt-in preference
        shouldLogToFlurry = AppPreferences.getFlurryEnabled(this);

        // Applies the saved preference at startup; setShouldLogToFlurry keeps it in step
        // afterwards.
        GoogleAnalytics.getInstance(this).setAppOptOut(!shouldLogToFlurry);

        // Enable google analytic logging output to the virtual console during development
        if (isDebug(this)) {
            GoogleAnalytics.getInstance(this).getLogger().setLogLevel(0);
            TagManager.getInstance(getContext()).setVerboseLoggingEnabled(true);
        }

        // Register for push notifications with UrbanAirship
        if (Utility.deviceSupportsPushNotifications()) {
            AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(getContext());
            UAirship.takeOff(this, options);
            PushManager.shared().setIntentReceiver(PushNotificationReceiver.class);
            PushManager.shared().setNotificationBuilder(new BasicPushNotificationBuilder() {
                @Override
                public Notification buildNotification(String alert, Map<String, String> extras) {
                    // Returning null gives the push library no Notification object to show for an
                    // incoming push; the intent receiver set above still gets the push.
                    return null;
                }
            });
        }
        // Loads the container with the bundled default as a fallback and waits up to two seconds
        // for the result callback.
        PendingResult<ContainerHolder> pending = TagManager.getInstance(this).loadContainerPreferNonDefault(GTMID, R.raw.gtm_default_container);
        pending.setResultCallback(new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                // The holder is stored even on failure, so later readers may get a holder whose
                // status is not a success. Only a successful load pushes the anonymous id into the
                // data layer under "sessionID".
                ContainerHolderSingleton.setContainerHolder(containerHolder);
                if (!containerHolder.getStatus().isSuccess()) {
                    log("failure loading container");
                } else {
                    ContainerHolderSingleton.setContainerHolder(containerHolder);
                    getDataLayer().push("sessionID", getAnonymousId());
                }
            }
        }, 2, TimeUnit.SECONDS);

        // Set once per process at the end of startup; other code can clear it with setIsFreshStart
        // after handling the first launch.
        isFreshStart = true;
    }

    private void checkForCrashes() {
        // With auto-upload returning true, crash reports saved on a previous run are sent without
        // asking the user.
        CrashManager.register(this, getString(R.string.hockey_app_id), new CrashManagerListener() {
            @Override
            public boolean shouldAutoUploadCrashes() {
                return true;
            }
        });
    }

    /**
     * Walks the package's signing certificates and returns true at the first one whose subject
     * matches DEBUG_DN. Returns false when there are no signatures, when no certificate matches,
     * or when the package lookup or certificate parsing fails.
     */
    public static Boolean isDebug(Context context){
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = pinfo.signatures;
            if (signatures == null) return false;

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            for ( Signature signature : signatures ) {
                ByteArrayInputStream stream = new ByteArrayInputStream(signature.toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                boolean result = cert.getSubjectX500Principal().equals(DEBUG_DN);
                if(result == true) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (CertificateException e) {
            return false;
        }
        return false;
    }

    public static boolean isKindleFire(){
        // True only when the manufacturer is exactly "Amazon" and the model is "Kindle Fire" or
        // starts with "KF", such as "KFTT".
        return Build.MANUFACTURER.equals("Amazon") && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF"));
    }

    private void disableConnectionReuseIfNecessary() {
        // Disable HTTP keep-alive below API level 8
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    public static Resources getAppResources() {
        return resources;
    }
    /**
     * Subject distinguished name compared in isDebug; the match uses X500Principal equality, not a
     * plain string comparison.
     */
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
    private static Thread.UncaughtExceptionHandler mDefaultUEH;
    /**
     * Replaces the default handler from onCreate. It reports to Google Analytics and then either
     * swallows the exception or passes it on, based on the top stack frame.
     */
    private static Thread.UncaughtExceptionHandler mCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable e) {

            // Exceptions thrown from tagmanager are reported as non-fatal and swallowed
            String classpath = null;
            // Only the top frame is checked: its string form includes the class name, so a
            // "tagmanager" package name marks the crash as coming from Tag Manager.
            if (e != null && e.getStackTrace().length > 0)
                classpath = e.getStackTrace()[0].toString();
            if (classpath != null && classpath.contains("tagmanager")) {
                SocratesApp.sendGAException(Thread.currentThread().getName(), e, false);
                // The HockeyApp save keeps the report for the next CrashManager upload. The return
                // skips the previous handler, so a Tag Manager crash is not passed on to it.
                ExceptionHandler.saveException(e, null);
                return;
            }
            // Any other exception is reported as fatal and then passed to the handler that was in
            // place before onCreate, which keeps the platform's normal crash behaviour.
            SocratesApp.sendGAException(Thread.currentThread().getName(), e, true);
            mDefaultUEH.uncaughtException(thread, e);
        }
    };
}
