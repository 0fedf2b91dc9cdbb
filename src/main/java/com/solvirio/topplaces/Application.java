/*
 * Sets up process-wide services when the app process starts and hands them out through static
 * accessors. onCreate records the single instance, then brings up crash reporting, logging, the
 * default Analytics tracker, a wrapping uncaught-exception handler, the network limit, server
 * config, consent handling and two libraries, in that order. Other code reads the current activity
 * through a weak reference, and the preferences, trackers and lookup tables, each built on first
 * use. A shared call counter is raised by increaseCallCount and drained on the UI thread by a
 * countdown timer that cancels itself once the count falls to zero.
 */
package com.solvirio.topplaces;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.solvirio.topplaces.Util.ATextUtils;
import com.solvirio.topplaces.Util.AsyncUtils;
import com.solvirio.topplaces.Util.C;
import com.solvirio.topplaces.Util.ServerHelper;
import com.solvirio.topplaces.Util.Utils;
import com.solvirio.topplaces.location.LocationHelper;
import com.solvirio.topplaces.log.AndroidSmartLogger;
import com.solvirio.topplaces.log.SmartLog;
import com.solvirio.topplaces.objects.Place;
import com.solvirio.topplaces.preferences.TopPlacesAppPreferences;
import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.util.AQUtility;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.michaelflisar.gdprdialog.GDPR;
import com.norbelor.lib.NorbeLor;
import com.fennolia.lib.FennoLia;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.SilentLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.piwik.sdk.Piwik;
import org.piwik.sdk.TrackerConfig;
import org.piwik.sdk.extra.TrackHelper;

@SuppressLint("StaticFieldLeak")
public class Application extends MultiDexApplication {

    /**
     * Backed by a ConcurrentHashMap, so several threads can add, remove and test tokens without
     * outside locking; resetVariables empties it.
     */
    public static Set<String> nextPageTokens = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Assigned at the top of onCreate and null before then, so every static helper that goes
     * through it (getContext fallback, getPreferences, increaseCallCount) needs onCreate to have
     * run.
     */
    private static Application INSTANCE;

    /**
     * Created lazily on the UI thread by startCallCountTimer and set back to null only by
     * stopCallCountTimer; volatile because it is read from whatever thread calls
     * increaseCallCount.
     */
    private volatile CountDownTimer callCountTimer;
    /**
     * Tells startCallCountTimer whether an existing timer must be started again; cleared when the
     * timer cancels itself in onTick or runs out in onFinish.
     */
    private volatile boolean callCountTimerStarted;

    /**
     * Raised by increaseCallCount and lowered by one on each timer tick; because onTick decrements
     * before it checks, the value can end up below zero.
     */
    private static final AtomicInteger callcount = new AtomicInteger();
    /**
     * Only reset here, by resetVariables.
     */
    @Deprecated
    public static final AtomicInteger ajaxCount = new AtomicInteger();
    public static final AtomicInteger searchCallCount = new AtomicInteger();

    /**
     * Set to null by resetVariables.
     */
    public static ArrayList<Place> placesMasterList;

    /**
     * Built by getPreferences on first use from INSTANCE.
     */
    private static volatile TopPlacesAppPreferences _preferences;
    public double latitude;
    public double longitude;

    public static int runNum = 0;

    public static long adStartTime;

    /**
     * Filled by getPermClosedSet on first call and kept for the life of the process.
     */
    private volatile HashSet<String> permClosedSet;


    public static Application getInstance() {
        return INSTANCE;
    }

    /**
     * Prefers the live activity and falls back to the Application; before onCreate and with no
     * activity set it returns null.
     */
    public static Context getContext() {
      Context  vContext = ACTIVITY.get();
        return vContext == null ? INSTANCE : vContext;
    }

    /**
     * Null once the activity has been collected or cleared with setActivity(null).
     */
    public static Activity getActivity() {
        return ACTIVITY.get();
    }

    /**
     * A weak reference lets a destroyed activity be garbage-collected; starting with a reference
     * to null means get() returns null instead of the field itself being null.
     */
    private static WeakReference<Activity> ACTIVITY = new WeakReference<Activity>(null);

    /**
     * Passing null clears the current activity. The first time a non-null activity arrives, the
     * consent flag is computed at once, since isGDPRUser can only decide while an activity is
     * available.
     */
    public static void setActivity(Activity pActivity) {
        ACTIVITY = new WeakReference<Activity>(pActivity);
        if (pActivity != null && isGDPRUser == null) {
            isGDPRUser(); // will synchronously init isGDPRUser
        }
    }


    /**
     * Three states: null means not yet decided, then TRUE or FALSE fixed for the rest of the
     * process.
     */
    private static volatile Boolean isGDPRUser;
    /**
     * With no activity the method answers true but caches nothing, so a later call with an
     * activity still computes the real value. Once computed, the result is both the server flag
     * and the EU check together, e.g. flag false gives false whatever the region.
     */
    public static boolean isGDPRUser() {
        if (isGDPRUser == null) {
            Activity vActivity = getActivity();
            if (vActivity == null) {
                return true; // not known until an activity is available; treated as TRUE meanwhile.
            }

            isGDPRUser = ServerHelper.GDPR_CONSENT_REQUIRED && Utils.isEU(vActivity);

            SmartLog.i("Application", "isGDPRUser = " + isGDPRUser);
        }
        return isGDPRUser;
    }

    /**
     * Needs INSTANCE to be set, so calling this before onCreate passes a null context to the
     * preferences constructor.
     */
    public static TopPlacesAppPreferences getPreferences() {
        if (_preferences == null) {
            _preferences = new TopPlacesAppPreferences(INSTANCE);
        }
        return _preferences;
    }

    /**
     * Runs for 3,000,000 ms (50 minutes) and ticks every 2000 ms. Android's CountDownTimer
     * delivers its callbacks through a Handler bound to the creating thread's looper, hence the
     * UI-thread assertion in the constructor.
     */
    private static class CallsCountDownTimer extends CountDownTimer {

        CallsCountDownTimer() {
            super(3000000, 2000);
            AsyncUtils.debugAssertIsUiThread();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick removes one call. With a count of 3: prev 3 leaves 2 and keeps going, prev
            // 2 leaves 1, prev 1 leaves 0 and falls through to cancel the timer. With a count
            // already at 0, prev is 0 and the timer cancels on that tick, leaving -1.
            int prev = callcount.getAndDecrement();
            if (prev > 1) {
                return;
            }
            Application vApplication = getInstance();
            if (vApplication == null) {
                return;
            }
            // Cancels through the field, which holds this same timer; the field stays set, so the
            // next startCallCountTimer restarts it instead of creating a new one.
            CountDownTimer timer = vApplication.callCountTimer;
            if (timer != null) {
                timer.cancel();
            }
            // Clearing the flag is what allows startCallCountTimer to start the timer again.
            vApplication.callCountTimerStarted = false;
        }

        @Override
        public void onFinish() {
            Application vApplication = getInstance();
            if (vApplication != null) {
                vApplication.callCountTimerStarted = false;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set right after super.onCreate so everything below, and anything it calls, can reach the
        // instance through getInstance and getPreferences.
        INSTANCE = this;

        // Crash reporting starts first so failures in the rest of setup are reported; SilentLogger
        // keeps the kit from writing its own log output.
        Fabric.with(new Fabric.Builder(this)
                .kits(new Crashlytics(), new Answers())
                .logger(new SilentLogger())
                .build());

        // Only debug builds swap in the Android logger; release builds keep SmartLog's existing
        // logger.
        boolean isDebugLogOn = BuildConfig.DEBUG;
        if (isDebugLogOn) {
            SmartLog.logger = new AndroidSmartLogger();
        }
        SmartLog.d("Application", "onCreate;  BuildConfig.DEBUG = " + BuildConfig.DEBUG);


        // Initialize an Analytics tracker using a Google Analytics property ID.
        getDefaultTracker();

        // load the AsyncTask class early
        try { Class.forName("android.os.AsyncTask"); } catch(Throwable ignore) { /* ignored */ }



        // The previous handler must be read before it is replaced so the wrapper can still pass
        // exceptions on to it.
        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExcHandler(defaultUncaughtExceptionHandler));

	/* keep the library's logging non-verbose */
        AQUtility.setDebug(false);

	/*
	 * set the maximum number of concurrent network connections.
	 */
        AbstractAjaxCallback.setNetworkLimit(10);

        SmartLog.v("Application", "currentLocation:  %s", LocationHelper.CURRENT_LOCATION);

        // Runs after getDefaultTracker above, so the tracker is built from whatever ServerHelper
        // holds at that point, while the consent check below reads the loaded config.
        ServerHelper.loadConfig();

        if (ServerHelper.GDPR_CONSENT_REQUIRED) {
            // Consent support is initialised only when the config asks for it.
            GDPR.getInstance().init(this);
        }

        // Passes two fixed lists of string codes, the second holding only "6", together with the
        // application.
        NorbeLor.init(Arrays.asList("1", "2", "3", "4", "5", "7", "8"), Collections.singletonList("6"), this);

        FennoLia.init(this);
    }


    /**
     * Clears search-related shared state: ajaxCount, searchCallCount, the places list and the
     * paging tokens. The call counter and its timer are left alone.
     */
    public static void resetVariables() {
        ajaxCount.set(0);
        searchCallCount.set(0);
        placesMasterList = null;
        nextPageTokens.clear();
    }

    /**
     * Keys for mTrackers; getTracker does not branch on the key, so every name gets a tracker set
     * up the same way.
     */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * EnumMap is not thread-safe on its own, so getTracker uses the map itself as the lock for
     * creation.
     */
    private final EnumMap<TrackerName, Tracker> mTrackers = new EnumMap<>(TrackerName.class);

    public Tracker getDefaultTracker() {
        return getTracker(TrackerName.APP_TRACKER);
    }

    /**
     * Double-checked creation: an unlocked read first, then a second read under the map's lock so
     * two threads can't both build a tracker for the same name. The property id comes from
     * ServerHelper and falls back to the bundled XML config when empty.
     */
    public Tracker getTracker(TrackerName trackerId) {
        EnumMap<TrackerName, Tracker> trackers = mTrackers;
        Tracker tracker = trackers.get(trackerId);
        if (tracker == null) {
            synchronized (trackers) {
                tracker = trackers.get(trackerId);
                if (tracker == null) {
                    GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
                    // Dry-run off means hits are actually sent.
                    googleAnalytics.setDryRun(false); // not debug;
                    String id = ServerHelper.GOOGLE_ANALYTICS_ID;
                    if (!TextUtils.isEmpty(id)) {
                        tracker = googleAnalytics.newTracker(id);
                    } else {
                        tracker = googleAnalytics.newTracker(R.xml.global_tracker);
                    }
                    tracker.setAppId("com.solvirio.topplaces");
                    tracker.setAppVersion("3.65");
                    tracker.setAppName(getString(R.string.app_name));
                    tracker.enableAdvertisingIdCollection(true);
                    float sampleRate = ServerHelper.GOOGLE_ANALYTICS_SAMPLE_RATE;
                    // A rate of 100 or more leaves the library's default sampling; lower rates are
                    // clamped to at least 1, e.g. 0.5 becomes 1 and 25 stays 25.
                    if (sampleRate < 100f) {
                        tracker.setSampleRate(sampleRate > 1 ? sampleRate : 1);
                    }

                    trackers.put(trackerId, tracker);
                }
            }
        }
        return tracker;
    }

    /**
     * Every uncaught exception goes to Crashlytics first. Exceptions on threads named starting
     * with "AdWorker", or whose message mentions the ads activity class, are only logged and stop
     * here, so the default handler never sees them. Everything else goes to the previous default
     * handler, or is rethrown wrapped when there was none.
     */
    private static class UncaughtExcHandler implements Thread.UncaughtExceptionHandler {

        private final Thread.UncaughtExceptionHandler defaultHandler;

        /**
         * @param pDefaultHandler can be null
         */
        UncaughtExcHandler(Thread.UncaughtExceptionHandler pDefaultHandler) {
            this.defaultHandler = pDefaultHandler;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // getNotNull makes the startsWith and toLowerCase checks below work even when the
            // message or thread name is null.
            String msg = ATextUtils.getNotNull(e.getMessage());
            String threadName = ATextUtils.getNotNull(t.getName());
            Crashlytics.logException(e);
            if (threadName.startsWith("AdWorker") || msg.toLowerCase().contains("android.gms.ads.adactivity")) {
                SmartLog.w("ADMOB", "AdWorker thread thrown an exception.", e);
                return;
            }
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
            } else {
                throw new RuntimeException("No default uncaught exception handler.", e);
            }
        }
    }

    /**
     * Built on the first getTranslatedPlaceTypeMap call.
     */
    private HashMap<String, String> translated_place_types_map;

    /**
     * Volatile so a tracker built on one thread is seen by others reading it.
     */
    private volatile org.piwik.sdk.Tracker piwikTracker = null;

    /**
     * Reads the field once into a local. A blank configured URL is replaced by a built-in default,
     * an id of zero or below becomes 2, and the URL is trimmed before the tracker config is
     * created.
     */
    public org.piwik.sdk.Tracker getPiwikTracker() {
        org.piwik.sdk.Tracker vPiwikTracker = piwikTracker;
        if (vPiwikTracker == null) {
            String vPiwikUrl = ServerHelper.PIWIK_URL;
            if (ATextUtils.isBlank(vPiwikUrl)) {
                vPiwikUrl = "https://matomo.analytics-host.example/piwik.php";
            }
            int vPiwikId = ServerHelper.PIWIK_ID;
            if (vPiwikId <= 0) {
                vPiwikId = 2;
            }
            TrackerConfig vTrackerConfig = TrackerConfig.createDefault(vPiwikUrl.trim(), vPiwikId);
            vPiwikTracker = Piwik.getInstance(this).newTracker(vTrackerConfig);
            piwikTracker = vPiwikTracker;
        }
        return vPiwikTracker;
    }

    /**
     * Reports one exception to up to two backends. Analytics gets it only when sampling is off
     * (rate at least 100), and the Piwik tracker only when PIWIK_TRACK_EXCEPTIONS is set. Each
     * send sits in its own try, so a failure in one is logged and the other still runs, and
     * nothing is thrown back to the caller. A null throwable is ignored.
     */
    public void trackException(Throwable pThrowable) {
        if (pThrowable == null) {
            return;
        }
        if (ServerHelper.GOOGLE_ANALYTICS_SAMPLE_RATE >= 100) {
            do { // continue during exception
                try {
                    Tracker vGoogleAnalyticsTracker = getDefaultTracker();
                    StandardExceptionParser parser = new StandardExceptionParser(this,  null);
                    // The description is built with the current thread's name, not the thread the
                    // throwable came from.
                    String description = parser.getDescription(Thread.currentThread().getName(), pThrowable);
                    vGoogleAnalyticsTracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(description)
                            .setFatal(false)
                            .build());
                } catch (Throwable pE) {
                    Log.e("Application", "GoogleAnalytics error: " + pE, pE);
                }
            } while(false);
        }

        if (ServerHelper.PIWIK_TRACK_EXCEPTIONS) {
            do { // continue during exception
                try {
                    TrackHelper.track().exception(pThrowable).with(getPiwikTracker());
                } catch (Throwable pE) {
                    Log.e("Application", "Piwik error: " + pE, pE);
                }
            } while(false);
        }
    }

    /**
     * Three cases: a timer that exists but is stopped is started again; a running timer is left
     * alone; with no timer yet, creation is posted to the UI thread because the timer's
     * constructor asserts it runs there.
     */
    public void startCallCountTimer() {
        CountDownTimer vTimer = callCountTimer;
        if (vTimer != null && !callCountTimerStarted) {
            try {
                vTimer.start();
                callCountTimerStarted = true;
            } catch (Throwable e) {
               SmartLog.e("Application", e, "startCallCountTimer");
            }
        }
        else if (vTimer == null) {
            AsyncUtils.onUiThreadRaw(new Runnable() {
                @Override
                public void run() {
                    // The null check runs on the UI thread, where the timer field is set, so of
                    // several posted runnables only the first one creates a timer.
                    Application vApplication = Application.this;
                    // Several calls may be posted before the first runs; only the first creates
                    // the timer.
                    if (vApplication.callCountTimer == null) {
                        vApplication.callCountTimer = new CallsCountDownTimer().start();
                        vApplication.callCountTimerStarted = true;
                    }
                }
            });
        }
    }

    /**
     * Clears the field as well as cancelling, so the next startCallCountTimer creates a fresh
     * timer rather than restarting this one.
     */
    public void stopCallCountTimer() {
        CountDownTimer vTimer = callCountTimer;
        if (vTimer != null) {
            try {
                vTimer.cancel();
                callCountTimerStarted = false;
                callCountTimer = null;
            } catch (Throwable err) {
                SmartLog.e("Application", err, "stopCallCountTimer");
            }
        }
    }

    /**
     * Adds to the count, then makes sure the timer is running to drain it. Needs onCreate to have
     * set INSTANCE; a negative pCount lowers the count.
     */
    public static void increaseCallCount(final int pCount) {
        callcount.getAndAdd(pCount);
        INSTANCE.startCallCountTimer();
    }

    /**
     * Logs and then reads the counter separately, so the logged value and the returned value can
     * differ if another thread changes the count in between.
     */
    public static int getCallsCount() {
        SmartLog.d("Application", "calls count: " + callcount);

        return callcount.get();
    }

    /**
     * Returns the cached map itself, not a copy. Its values are resolved with getString on first
     * call, so they stay in the locale active at that moment.
     */
    public HashMap<String, String> getTranslatedPlaceTypeMap() {
        if (translated_place_types_map == null) {
            initTranslatedPlaceTypesMap();
        }
        return translated_place_types_map;
    }

    /**
     * Keys are English place-type names and values the matching string resources; a key outside
     * this table gets null from the map.
     */
    private void initTranslatedPlaceTypesMap() {
        translated_place_types_map = new HashMap<>();

        translated_place_types_map.put("Accounting", getString(R.string.Accounting));
        translated_place_types_map.put("Airport", getString(R.string.Airport));
        translated_place_types_map.put("Amusement Park", getString(R.string.Amusement_Park));
        translated_place_types_map.put("Aquarium", getString(R.string.Aquarium));
        translated_place_types_map.put("Art Gallery", getString(R.string.Art_Gallery));
        translated_place_types_map.put("ATM", getString(R.string.ATM));
        translated_place_types_map.put("Bakery", getString(R.string.Bakery));
        translated_place_types_map.put("Bank", getString(R.string.Bank));
        translated_place_types_map.put("Bar", getString(R.string.Bar));
        translated_place_types_map.put("Beauty Salon", getString(R.string.Beauty_Salon));
        translated_place_types_map.put("Bicycle Store", getString(R.string.Bicycle_Store));
        translated_place_types_map.put("Book Store", getString(R.string.Book_Store));
        translated_place_types_map.put("Bowling Alley", getString(R.string.Bowling_Alley));
        translated_place_types_map.put("Bus Station", getString(R.string.Bus_Station));
        translated_place_types_map.put("Cafe", getString(R.string.cafe));
        translated_place_types_map.put("Campground", getString(R.string.Campground));
        translated_place_types_map.put("Car Dealer", getString(R.string.Car_Dealer));
        translated_place_types_map.put("Car Rental", getString(R.string.Car_Rental));
        translated_place_types_map.put("Car Repair", getString(R.string.Car_Repair));
        translated_place_types_map.put("Car Wash", getString(R.string.Car_Wash));
        translated_place_types_map.put("Casino", getString(R.string.Casino));
        translated_place_types_map.put("Cemetery", getString(R.string.Cemetery));
        translated_place_types_map.put("Church", getString(R.string.Church));
        translated_place_types_map.put("City Hall", getString(R.string.City_Hall));
        translated_place_types_map.put("Clothing Store", getString(R.string.Clothing_Store));
        translated_place_types_map.put("Convenience Store", getString(R.string.Convenience_Store));
        translated_place_types_map.put("Courthouse", getString(R.string.Courthouse));
        translated_place_types_map.put("Dentist", getString(R.string.Dentist));
        translated_place_types_map.put("Department Store", getString(R.string.Department_Store));
        translated_place_types_map.put("Doctor", getString(R.string.Doctor));
        translated_place_types_map.put("Electrician", getString(R.string.Electrician));
        translated_place_types_map.put("Electronics Store", getString(R.string.Electronics_Store));
        translated_place_types_map.put("Embassy", getString(R.string.Embassy));
        translated_place_types_map.put("Finance", getString(R.string.Finance));
        translated_place_types_map.put("Fire Station", getString(R.string.Fire_Station));
        translated_place_types_map.put("Florist", getString(R.string.Florist));
        translated_place_types_map.put("Food", getString(R.string.Food));
        translated_place_types_map.put("Funeral Home", getString(R.string.Funeral_Home));
        translated_place_types_map.put("Furniture Store", getString(R.string.Furniture_Store));
        translated_place_types_map.put("Gas Station", getString(R.string.Gas_Station));
        translated_place_types_map.put("General Contractor", getString(R.string.General_Contractor));
        translated_place_types_map.put("Grocery or Supermarket", getString(R.string.Grocery_or_Supermarket));
        translated_place_types_map.put("Gym", getString(R.string.Gym));
        translated_place_types_map.put("Hair Care", getString(R.string.Hair_Care));
        translated_place_types_map.put("Hardware Store", getString(R.string.Hardware_Store));
        translated_place_types_map.put("Health", getString(R.string.Health));
        translated_place_types_map.put("Hindu Temple", getString(R.string.Hindu_Temple));
        translated_place_types_map.put("Home Goods Store", getString(R.string.Home_Goods_Store));
        translated_place_types_map.put("Hospital", getString(R.string.Hospital));
        translated_place_types_map.put("Insurance Agency", getString(R.string.Insurance_Agency));
        translated_place_types_map.put("Jewelry Store", getString(R.string.Jewelry_Store));
        translated_place_types_map.put("Laundry", getString(R.string.Laundry));
        translated_place_types_map.put("Lawyer", getString(R.string.Lawyer));
        translated_place_types_map.put("Library", getString(R.string.Library));
        translated_place_types_map.put("Liquor Store", getString(R.string.Liquor_Store));
        translated_place_types_map.put("Local Government Office", getString(R.string.Local_Government_Office));
        translated_place_types_map.put("Locksmith", getString(R.string.Locksmith));
        translated_place_types_map.put("Lodging", getString(R.string.Lodging));
        translated_place_types_map.put("Meal Delivery", getString(R.string.Meal_Delivery));
        translated_place_types_map.put("Meal Takeaway", getString(R.string.Meal_Takeaway));
        translated_place_types_map.put("Mosque", getString(R.string.Mosque));
        translated_place_types_map.put("Movie Rental", getString(R.string.Movie_Rental));
        translated_place_types_map.put("Movie Theater", getString(R.string.Movie_Theater));
        translated_place_types_map.put("Moving Company", getString(R.string.Moving_Company));
        translated_place_types_map.put("Museum", getString(R.string.Museum));
        translated_place_types_map.put("Night Club", getString(R.string.Night_Club));
        translated_place_types_map.put("Painter", getString(R.string.Painter));
        translated_place_types_map.put("Park", getString(R.string.Park));
        translated_place_types_map.put("Parking", getString(R.string.Parking));
        translated_place_types_map.put("Pet Store", getString(R.string.Pet_Store));
        translated_place_types_map.put("Pharmacy", getString(R.string.Pharmacy));
        translated_place_types_map.put("Physiotherapist", getString(R.string.Physiotherapist));
        translated_place_types_map.put("Place of Worship", getString(R.string.Place_of_Worship));
        translated_place_types_map.put("Plumber", getString(R.string.Plumber));
        translated_place_types_map.put("Police", getString(R.string.Police));
        translated_place_types_map.put("Post Office", getString(R.string.Post_Office));
        translated_place_types_map.put("Real Estate Agency", getString(R.string.Real_Estate_Agency));
        translated_place_types_map.put("Restaurant", getString(R.string.Restaurant));
        translated_place_types_map.put("Roofing Contractor", getString(R.string.Roofing_Contractor));
        translated_place_types_map.put("RV Park", getString(R.string.RV_Park));
        translated_place_types_map.put("School", getString(R.string.School));
        translated_place_types_map.put("Shoe Store", getString(R.string.Shoe_Store));
        translated_place_types_map.put("Shopping Mall", getString(R.string.Shopping_Mall));
        translated_place_types_map.put("Spa", getString(R.string.Spa));
        translated_place_types_map.put("Stadium", getString(R.string.Stadium));
        translated_place_types_map.put("Storage", getString(R.string.Storage));
        translated_place_types_map.put("Store", getString(R.string.Store));
        translated_place_types_map.put("Subway Station", getString(R.string.Subway_Station));
        translated_place_types_map.put("Synagogue", getString(R.string.Synagogue));
        translated_place_types_map.put("Taxi Stand", getString(R.string.Taxi_Stand));
        translated_place_types_map.put("Train Station", getString(R.string.Train_Station));
        translated_place_types_map.put("Travel Agency", getString(R.string.Travel_Agency));
        translated_place_types_map.put("University", getString(R.string.University));
        translated_place_types_map.put("Veterinary Care", getString(R.string.Veterinary_Care));
        translated_place_types_map.put("Zoo", getString(R.string.Zoo));
    }

    /**
     * On first call builds the set from C.PERM_CLOSED_PLACES_STRING. Every call then adds the
     * user's custom hidden-places set from preferences and returns the cached set itself, so
     * entries accumulate as a union and a place dropped from preferences stays in the set for this
     * process.
     */
    public HashSet<String> getPermClosedSet() {
        HashSet<String> vSet = permClosedSet;
        if (vSet == null) {
            vSet = new HashSet(Arrays.asList(C.PERM_CLOSED_PLACES_STRING));
            permClosedSet = vSet;
        }
        vSet.addAll(Application.getPreferences().getPermClosedHiddenPlacesCustomSet());
        return vSet;
    }

}
