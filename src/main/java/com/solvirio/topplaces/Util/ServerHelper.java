/*
 * Holds app-wide, server-driven settings in static volatile fields and keeps them in step with the
 * server and with saved preferences. Each field starts from a code default, is overwritten from
 * preferences by a static block, and is refreshed when loadConfig hands a LoadConfigTask to a
 * background thread. That task fetches the JSON config, then an encrypted API key, then
 * promotion-link texts; it merges InitLib config with the server JSON through small lookup helpers
 * and persists the results with a timestamp that lets loadConfig skip refetching for 30 minutes.
 * Separately, the track methods post click statistics asynchronously, and openLinkForPlaceOwner
 * tracks a click before opening a listing URL.
 */
package com.solvirio.topplaces.Util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.R;
import com.solvirio.topplaces.log.SmartLog;
import com.solvirio.topplaces.preferences.TopPlacesAppPreferences;
import com.initlib.InitLib;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interaction with application server (central promotion server and others).
 */
public final class ServerHelper {

    /**
     * Only static members are used, so no instance is ever created.
     */
    private ServerHelper() {
        // empty
    }

    public static final String SERVER_URL = "https://places-service.example/";

    /**
     * Filled by the static block below with one host entry; the value becomes an empty array when
     * the lookup throws.
     */
    static final HashMap<String, byte[]> SERVER_IPS;

    static {
        SERVER_IPS = new HashMap<>(4);
        byte[] address;
        // Any Throwable is caught so that a failed lookup cannot abort class initialization.
        try {
            address = InetAddress.getByName("").getAddress();
        } catch (Throwable e) {
            address = new byte[] { };
        }
        SERVER_IPS.put("places-service.example", address);
    }

    /**
     * Each track method only picks the action name; that name is appended to
     * ACTION_TRACK_ENDPOINT, so "click" posts to SERVER_URL + "statistic/click".
     */
    public static void trackPlaceDetailClick(String placeId) {
        trackAction("click", placeId, null);
    }

    public static void trackPlaceWebsiteClick(String placeId) {
        trackAction("website_click", placeId, null);
    }

    public static void trackPlaceCallClick(String placeId) {
        trackAction("call_click", placeId, null);
    }

    public static void trackPlaceShareClick(String placeId) {
        trackAction("share_click", placeId, null);
    }

    /**
     * The promotion id travels as one extra form field next to place_id; the immutable map is only
     * read by the task.
     */
    public static void trackPlaceOwnerLinkClick(String placeId, String promotionId) {
        Map<String, String> queryParameters = Collections.singletonMap("", promotionId);
        trackAction("promote_click", placeId, queryParameters);
    }

    /**
     * Logs the request and schedules an AsyncClickTrackingTask; the catch means callers on the UI
     * thread never see a scheduling failure.
     */
    private static void trackAction(String actionName, String placeId, Map<String, String> queryParameters) {
        try {
            SmartLog.d("ServerHelper","trackAction " + actionName + " for place " + placeId);
            AsyncUtils.asyncForce(new AsyncClickTrackingTask(actionName, placeId, queryParameters));
        } catch (Throwable e) {
            SmartLog.e("ServerHelper", e, "trackAction error");
        }
    }

    /**
     * Posts one tracking event on a background thread; it holds the action, place and optional
     * extra fields fixed at construction.
     */
    private static class AsyncClickTrackingTask implements Runnable {

        private final String actionName;
        private final String placeId;
        private final Map<String, String> queryParameters;

        AsyncClickTrackingTask(String actionName, String placeId, Map<String, String> queryParameters) {
            this.actionName = actionName;
            this.placeId = placeId;
            this.queryParameters = queryParameters;
        }

        @Override
        public void run() {
            // An empty action or place id sends nothing and only logs, so bad input never reaches
            // the server.
            if (actionName == null || actionName.isEmpty()) {
                SmartLog.e("ServerHelper","AsyncClickTrackingTask: empty actionName for place " + placeId);
                return;
            }
            if (placeId == null || placeId.isEmpty()) {
                SmartLog.e("ServerHelper","AsyncClickTrackingTask " + actionName + ": empty placeId");
                return;
            }
            try {
                FormBody.Builder formBuilder = new FormBody.Builder();
                formBuilder.add("place_id", placeId);
                // Extra fields are optional; a null or empty map sends only place_id.
                if (queryParameters != null && !queryParameters.isEmpty()) {
                    for (Map.Entry<String, String> qp : queryParameters.entrySet()) {
                        formBuilder.add(qp.getKey(), qp.getValue());
                    }
                }
                // For example "share_click" with place id P posts the form place_id=P to
                // SERVER_URL + "statistic/share_click".
                Response response = NetworkHelper.simplePost(ACTION_TRACK_ENDPOINT + actionName, formBuilder.build());
                // A failed or missing response is only logged; there is no retry.
                if (response == null || !response.isSuccessful()) {
                    SmartLog.e("ServerHelper", "Unexpected tracking result: " + response);
                }
                // The response is released on both the success and the failure path before the
                // task ends.
                NetworkHelper.closeResponse(response);
            } catch (Throwable e) {
                SmartLog.e("ServerHelper", e, "AsyncClickTrackingTask " + actionName + " for place " + placeId);
            }
        }
    }

    /**
     * Shared cipher behind encryptData and decryptData; the API key response in applyGAPIkey is
     * decrypted through it.
     */
    static final MCrypt CRYPT = new MCrypt(
                new byte[] {},
                new byte[] {}
    );

    /**
     * Every setting below is volatile because LoadConfigTask writes it on a background thread
     * while other threads read it; the value written here is used until preferences or the server
     * replace it.
     */
    public static volatile boolean UBER_ENABLED = true;

    public static volatile boolean LYFT_ENABLED;

    /**
     * OPENTABLE, NEXTABLE and YELP flags are neither read from nor written to preferences, so
     * after each process start they stay false until a config load sets them.
     */
    public static volatile boolean OPENTABLE_ENABLED;

    public static volatile boolean NEXTABLE_ENABLED;

    public static volatile boolean YELP_ENABLED;

    public static volatile boolean BANNERS_ENABLED = true;

    public static volatile boolean PROMO_LINK_ENABLED = true;

    /**
     * A negative value means every install enables the SDK (see shouldInitFacebookSdk); otherwise
     * it is a percent from 0 to 100.
     */
    public static volatile float FACEBOOK_SDK_ENABLE_PROBABILITY = -1.0F; // All

    public static volatile String POSTBACK_URL = "";

    public static volatile boolean GDPR_CONSENT_REQUIRED;

    /**
     * The initializer calls getString on Application.getInstance(), so the application object must
     * exist when this class is first loaded.
     */
    public static volatile String GOOGLE_ANALYTICS_ID = Application.getInstance().getString(R.string.ga_trackingId);

    /**
     * Percent value; server values pass through jsonPercent, which clamps them to 0..100.
     */
    public static volatile float GOOGLE_ANALYTICS_SAMPLE_RATE = 50.0F;

    public static volatile boolean GOOGLE_ANALYTICS_EVENTS_ENABLED;

    public static volatile String PIWIK_URL = "https://matomo.places-service.example/piwik.php";

    public static volatile int PIWIK_ID = 2;

    public static volatile boolean PIWIK_TRACK_EVENTS = true;

    public static volatile boolean PIWIK_TRACK_EXCEPTIONS;

    /**
     * Stays null until loaded from preferences or the server; while it is empty, loadConfig
     * fetches even if the saved config is fresh.
     */
    public static volatile String GOOGLE_API_KEY;

    /**
     * Endpoint URLs are all relative to SERVER_URL.
     */
    static final String CONFIG_ENDPOINT = SERVER_URL + "services";

    static final String PROMOTION_LINKS_ENDPOINT = SERVER_URL + "promotion_links";

    static final String GAPI_ENDPOINT = SERVER_URL + "key/get";

    /**
     * The action name is appended to this prefix by AsyncClickTrackingTask.
     */
    static final String ACTION_TRACK_ENDPOINT = SERVER_URL + "statistic/";

    public static volatile String PROMO_LINK_TEXT;

    public static volatile String PROMO_LINK_LINK_TEXT;

    public static volatile String PROMO_LINK_MENU_TEXT;

    public static volatile String PROMO_LINK_ANDROID_ID;

    public static volatile boolean ADMOB_BANNER_MAIN_SCREEN_ENABLED;

    public static volatile boolean ADMOB_BANNER_PLACES_MAP_ENABLED;

    public static volatile boolean ADMOB_BANNER_SAVED_PLACES_ENABLED;

    public static volatile boolean ADMOB_BANNER_SEARCH_RESULTS_ENABLED;

    static {
        // Runs after the field initializers above, so each default passed in is the code value
        // just assigned; a value saved by an earlier load wins. If a read throws, the fields after
        // it keep their code defaults.
        try {
            TopPlacesAppPreferences prefs = getPreferences();
            UBER_ENABLED = prefs.getBoolean("enabled_uber", UBER_ENABLED);
            LYFT_ENABLED = prefs.getBoolean("enabled_lyft", LYFT_ENABLED);
            BANNERS_ENABLED = prefs.getBoolean("enabled_banners", BANNERS_ENABLED);
            PROMO_LINK_ENABLED = prefs.getBoolean("enabled_promotion-link", PROMO_LINK_ENABLED);
            FACEBOOK_SDK_ENABLE_PROBABILITY = prefs.getFloat("facebook-sdk-probability", FACEBOOK_SDK_ENABLE_PROBABILITY);
            POSTBACK_URL = prefs.getString("postback-url", POSTBACK_URL);
            GDPR_CONSENT_REQUIRED = prefs.getBoolean("enable_gdpr_consent_dialog", GDPR_CONSENT_REQUIRED);
            GOOGLE_ANALYTICS_ID = prefs.getStringNullable("google-analytics-id", GOOGLE_ANALYTICS_ID);
            GOOGLE_ANALYTICS_SAMPLE_RATE = prefs.getFloat("google-analytics-sample-rate", GOOGLE_ANALYTICS_SAMPLE_RATE);
            GOOGLE_ANALYTICS_EVENTS_ENABLED = prefs.getBoolean("enabled_google-analytics-events-flag", GOOGLE_ANALYTICS_EVENTS_ENABLED);
            PIWIK_URL = prefs.getString("", PIWIK_URL);
            PIWIK_ID = prefs.getInt("", PIWIK_ID);
            PIWIK_TRACK_EVENTS = prefs.getBoolean("piwik-events-flag", PIWIK_TRACK_EVENTS);
            PIWIK_TRACK_EXCEPTIONS = prefs.getBoolean("piwik-exceptions-flag", PIWIK_TRACK_EXCEPTIONS);
            GOOGLE_API_KEY = prefs.getStringNullable("gapi_key", GOOGLE_API_KEY);
            PROMO_LINK_TEXT = prefs.getStringNullable("promotion-link-text", PROMO_LINK_TEXT);
            PROMO_LINK_LINK_TEXT = prefs.getStringNullable("promotion-link-link-text", PROMO_LINK_LINK_TEXT);
            PROMO_LINK_MENU_TEXT = prefs.getStringNullable("promotion-link-menu-text", PROMO_LINK_MENU_TEXT);
            PROMO_LINK_ANDROID_ID = prefs.getStringNullable("promotion-link-android-id", PROMO_LINK_ANDROID_ID);
            ADMOB_BANNER_MAIN_SCREEN_ENABLED = prefs.getBoolean("enabled_admob_main_screen", ADMOB_BANNER_MAIN_SCREEN_ENABLED);
            ADMOB_BANNER_PLACES_MAP_ENABLED = prefs.getBoolean("enabled_admob_map_screen", ADMOB_BANNER_PLACES_MAP_ENABLED);
            ADMOB_BANNER_SAVED_PLACES_ENABLED = prefs.getBoolean("enabled_admob_saved_places_screen", ADMOB_BANNER_SAVED_PLACES_ENABLED);
            ADMOB_BANNER_SEARCH_RESULTS_ENABLED = prefs.getBoolean("enabled_admob_search_results_screen", ADMOB_BANNER_SEARCH_RESULTS_ENABLED);
        } catch (Throwable t) {
            SmartLog.e("ServerHelper", t, "Static init error");
        }
    }

    /**
     * Set when a load starts; cleared by loadConfig's early returns and by both finally blocks in
     * LoadConfigTask.run.
     */
    static final AtomicBoolean CONFIG_LOADING_LOCK = new AtomicBoolean();

    public static void loadConfig() {
        try {
            // compareAndSet claims the flag atomically, so a second call returns at once while it
            // is set.
            if (!CONFIG_LOADING_LOCK.compareAndSet(false, true)) {
                return;
            }
            // A missing timestamp reads as 0, giving a huge delta that forces a load.
            long timestamp = getPreferences().getLong("server_config_updated", 0L);
            long tsDelta = System.currentTimeMillis() - timestamp;
            // 30 * 60000 is 1,800,000 ms, i.e. 30 minutes; Math.abs also treats a timestamp up to
            // 30 minutes in the future as fresh. Example: saved 10 minutes ago gives 600,000,
            // below the limit, so the load is skipped if the API key is set.
            if ((Math.abs(tsDelta) < 30 * 60000F) && !TextUtils.isEmpty(GOOGLE_API_KEY)) {
                SmartLog.d("ServerHelper","loadConfig - skip loading, has fresh data");
                logConfig();
                CONFIG_LOADING_LOCK.set(false);
                return;
            }
            // Without a connection nothing is fetched and the flag is released so a later call can
            // retry.
            if (!Utils.isOnline(Application.getInstance(), false)) {
                SmartLog.d("ServerHelper","loadConfig - skip loading, no internet");
                logConfig();
                CONFIG_LOADING_LOCK.set(false);
                return;
            }
        } catch (Throwable e) {
            // An exception in these checks is logged and the load goes ahead anyway.
            SmartLog.e("ServerHelper", e, "loadConfig error at start check");
        }
        SmartLog.d("ServerHelper","loadConfig");
        // Starts as an empty object so that, if InitLib fails, every lookup falls back to the
        // server JSON.
        JSONObject initLibConfig = new JSONObject();
        try {
            Application app = Application.getInstance();
            if (app != null) {
                initLibConfig = InitLib.getInstance(app).getConfig();
                SmartLog.v("ServerHelper","InitLib.getConfig: " + initLibConfig);
            }
        } catch (Throwable e) {
            SmartLog.e("ServerHelper", e, "InitLib.getConfig error");
        }
        try {
            // Loading continues on another thread; this method returns without waiting for it.
            AsyncUtils.asyncRaw(new LoadConfigTask(initLibConfig));
        } catch (Throwable t) {
            SmartLog.e("ServerHelper", t, "loadConfig error");
        }
    }

    /**
     * Dumps the current settings to the log; the API key is shown only as <empty> or <set>.
     */
    static void logConfig() {
        SmartLog.d("ServerHelper","BANNERS_ENABLED = " + BANNERS_ENABLED);
        SmartLog.d("ServerHelper","UBER_ENABLED = " + UBER_ENABLED);
        SmartLog.d("ServerHelper","LYFT_ENABLED = " + LYFT_ENABLED);
        SmartLog.v("ServerHelper","OPENTABLE_ENABLED = " + OPENTABLE_ENABLED);
        SmartLog.v("ServerHelper","NEXTABLE_ENABLED = " + NEXTABLE_ENABLED);
        SmartLog.v("ServerHelper","YELP_ENABLED = " + YELP_ENABLED);
        SmartLog.v("ServerHelper","FACEBOOK_SDK_ENABLE_PROBABILITY = " + FACEBOOK_SDK_ENABLE_PROBABILITY);
        SmartLog.v("ServerHelper","GOOGLE_ANALYTICS_ID = " + GOOGLE_ANALYTICS_ID);
        SmartLog.v("ServerHelper","GOOGLE_ANALYTICS_SAMPLE_RATE = " + GOOGLE_ANALYTICS_SAMPLE_RATE);
        SmartLog.v("ServerHelper","GOOGLE_ANALYTICS_EVENTS_ENABLED = " + GOOGLE_ANALYTICS_EVENTS_ENABLED);
        SmartLog.v("ServerHelper", "" + PIWIK_URL);
        SmartLog.v("ServerHelper","PIWIK_TRACK_EVENTS = " + PIWIK_TRACK_EVENTS);
        SmartLog.v("ServerHelper","PIWIK_TRACK_EXCEPTIONS = " + PIWIK_TRACK_EXCEPTIONS);
        SmartLog.v("ServerHelper","POSTBACK_URL = " + POSTBACK_URL);
        SmartLog.v("ServerHelper","GDPR_CONSENT_REQUIRED = " + GDPR_CONSENT_REQUIRED);
        SmartLog.v("ServerHelper","GAPI_KEY = " + (TextUtils.isEmpty(GOOGLE_API_KEY) ? "<empty>" : "<set>"));
        SmartLog.v("ServerHelper","PROMO_LINK_TEXT = " + PROMO_LINK_TEXT);
        SmartLog.v("ServerHelper","PROMO_LINK_LINK_TEXT = " + PROMO_LINK_LINK_TEXT);
        SmartLog.v("ServerHelper","PROMO_LINK_MENU_TEXT = " + PROMO_LINK_MENU_TEXT);
        SmartLog.v("ServerHelper","PROMO_LINK_ANDROID_ID = " + PROMO_LINK_ANDROID_ID);
    }

    /**
     * The lint suppression covers the commit() calls below, which write preferences synchronously
     * on the task's thread.
     */
    @SuppressLint("ApplySharedPref")
    private static class LoadConfigTask implements Runnable {

        private final JSONObject initLibConfig;

        LoadConfigTask(JSONObject initLibConfig) {
            this.initLibConfig = initLibConfig;
        }

        @Override
        public void run() {
            // Three requests run in order: config, then API key, then promotion links; the last
            // one depends on PROMO_LINK_ENABLED as the first step may just have changed it.
            TopPlacesAppPreferences prefs = getPreferences();
            Response response = null;
            String request = null;
            try {
                request = CONFIG_ENDPOINT;
                response = NetworkHelper.simpleJsonGet(request);
                if ((response != null) && response.isSuccessful()) {
                    applyNewServerConfiguration(response, prefs, initLibConfig);
                } else {
                    SmartLog.e("ServerHelper","Unexpected result from server config: " + response);
                }
            } catch (SocketTimeoutException | SocketException | UnknownHostException | SSLException e) {
                SmartLog.w("ServerHelper", e, "LoadConfigTask warning (" + request + "): " + e);
            } catch (Throwable t) {
                SmartLog.e("ServerHelper", t, "LoadConfigTask error (" + request + "): " + t);
            } finally {
                NetworkHelper.closeResponse(response);
                CONFIG_LOADING_LOCK.set(false);
                logConfig();
            }
            // Resets request so log messages in the second phase name only the endpoint of that
            // phase.
            request = null;
            try {
                request = GAPI_ENDPOINT;
                response = NetworkHelper.simpleGet(request);
                if ((response != null) && response.isSuccessful()) {
                    applyGAPIkey(response, prefs);
                } else {
                    SmartLog.e("ServerHelper","Unexpected result from server Google API key: " + response);
                }
                // Closes the key response before the variable is reused for the promo request; the
                // finally block closes whatever the variable holds last.
                NetworkHelper.closeResponse(response);
                // Read after the config step, so a server value of "off" for promotion-link skips
                // this request in the same run.
                if (PROMO_LINK_ENABLED) {
                    request = PROMOTION_LINKS_ENDPOINT;
                    response = NetworkHelper.simpleJsonGet(request);
                    if ((response != null) && response.isSuccessful()) {
                        applyPromoLinkSettings(response, prefs);
                    } else {
                        SmartLog.e("ServerHelper","Unexpected result from server promo link config: " + response);
                    }
                }
            } catch (SocketTimeoutException | SocketException | UnknownHostException | SSLException e) {
                SmartLog.w("ServerHelper", e, "LoadConfigTask warning (" + request + "): " + e);
            } catch (Throwable t) {
                SmartLog.e("ServerHelper", t, "LoadConfigTask error (" + request + "): " + t);
            } finally {
                NetworkHelper.closeResponse(response);
                CONFIG_LOADING_LOCK.set(false);
                logConfig();
            }
        }

        /**
         * Reads the body, decrypts it with CRYPT, parses it as JSON, and stores a non-empty
         * "message" as GOOGLE_API_KEY in memory and preferences.
         */
        private static void applyGAPIkey(Response response, TopPlacesAppPreferences prefs) {
            try {
                String responseStr = response.body().string();
                SmartLog.v("ServerHelper","Server GAPI key (encrypted JSON) received");
                responseStr = decryptData(responseStr);
                SmartLog.v("ServerHelper","Server GAPI key decrypted");
                JSONObject rootObj = new JSONObject(responseStr);
                // A missing "error" key counts as false; values such as "true" or "1" count as an
                // error and stop here.
                boolean error = jsonFlagEnabled(rootObj, null, "error", false);
                if (error) {
                    SmartLog.e("ServerHelper","Server GAPI key error: " + responseStr);
                    return;
                }
                String apiKey = rootObj.optString("message");
                // An empty message keeps the previous key and leaves the timestamp untouched.
                if (!TextUtils.isEmpty(apiKey)) {
                    GOOGLE_API_KEY = apiKey;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("gapi_key", apiKey);
                    // Saving the key also refreshes server_config_updated, so a key fetch alone
                    // makes the next 30 minutes count as fresh.
                    editor.putLong("server_config_updated", System.currentTimeMillis());
                    editor.commit();
                    SmartLog.d("ServerHelper","Server GAPI updated");
                }
            } catch (Throwable t) {
                SmartLog.e("ServerHelper", t, "LoadConfigTask.applyGAPIkey error");
            }
        }

        /**
         * Each setting takes the InitLib value first, then the server value, then keeps its
         * current value; all are then persisted with a new timestamp.
         */
        private static void applyNewServerConfiguration(Response response, TopPlacesAppPreferences prefs, JSONObject initLibConfig) {
            JSONObject rootObj = new JSONObject();
            try {
                String responseStr = NetworkHelper.bodyAsUtf8String(response);
                SmartLog.v("ServerHelper","Server config: " + responseStr);
                // If the body cannot be parsed, rootObj stays empty and only InitLib values can
                // change settings.
                rootObj = new JSONObject(responseStr);
            } catch (Throwable t) {
                SmartLog.e("ServerHelper", t, "LoadConfigTask.applyNewServerConfiguration error");
            }
            try {
                // Example: InitLib has no "uber" and the server sends "off", so UBER_ENABLED
                // becomes false.
                UBER_ENABLED = jsonFlagEnabled(initLibConfig, rootObj, "uber", UBER_ENABLED);
                LYFT_ENABLED = jsonFlagEnabled(initLibConfig, rootObj, "lyft", LYFT_ENABLED);
                OPENTABLE_ENABLED = jsonFlagEnabled(initLibConfig, rootObj, "open-table", OPENTABLE_ENABLED);
                NEXTABLE_ENABLED = jsonFlagEnabled(initLibConfig, rootObj, "nextable", NEXTABLE_ENABLED);
                YELP_ENABLED = jsonFlagEnabled(initLibConfig, rootObj, "", YELP_ENABLED);
                BANNERS_ENABLED = jsonFlagEnabled(initLibConfig, rootObj, "banners", BANNERS_ENABLED);
                PROMO_LINK_ENABLED = jsonFlagEnabled(initLibConfig, rootObj, "promotion-link", PROMO_LINK_ENABLED);
                // Fractions are scaled: a value of 0.25 is stored as 25.
                FACEBOOK_SDK_ENABLE_PROBABILITY = jsonPercent(initLibConfig, rootObj, "facebook-sdk", FACEBOOK_SDK_ENABLE_PROBABILITY);
                GDPR_CONSENT_REQUIRED = jsonFlagEnabled(initLibConfig, rootObj, "enable_gdpr_consent_dialog", GDPR_CONSENT_REQUIRED);
                GOOGLE_ANALYTICS_ID = jsonString(initLibConfig, rootObj, "google-analytics-id", GOOGLE_ANALYTICS_ID);
                GOOGLE_ANALYTICS_SAMPLE_RATE = jsonPercent(initLibConfig, rootObj, "google-analytics-sample-rate", GOOGLE_ANALYTICS_SAMPLE_RATE);
                GOOGLE_ANALYTICS_EVENTS_ENABLED = jsonFlagEnabled(initLibConfig, rootObj, "google-analytics-events-flag", GOOGLE_ANALYTICS_EVENTS_ENABLED);
                // Only a non-empty URL replaces the current one.
                String piwikUrl = jsonString(initLibConfig, rootObj, "", PIWIK_URL);
                if (!TextUtils.isEmpty(piwikUrl)) {
                    PIWIK_URL = piwikUrl;
                }
                // A non-numeric value makes parseInt throw; the outer catch then skips every later
                // assignment and the preference write.
                PIWIK_ID = Integer.parseInt(jsonString(initLibConfig, rootObj, "", Integer.toString(PIWIK_ID)));
                PIWIK_TRACK_EVENTS = jsonFlagEnabled(initLibConfig, rootObj, "piwik-events-flag", PIWIK_TRACK_EVENTS);
                PIWIK_TRACK_EXCEPTIONS = jsonFlagEnabled(initLibConfig, rootObj, "piwik-exceptions-flag", PIWIK_TRACK_EXCEPTIONS);
                String postbackUrl = jsonString(initLibConfig, rootObj, "postback-url", POSTBACK_URL);
                if (!TextUtils.isEmpty(postbackUrl)) {
                    POSTBACK_URL = postbackUrl;
                }
                // The two lookups swap priority: admobObj1 prefers InitLib's "admob" object and
                // admobObj2 prefers the server's, so per key InitLib wins and the server fills
                // gaps; if only one source has the object, both point to it.
                JSONObject admobObj1 = jsonObject(initLibConfig, rootObj, "admob");
                JSONObject admobObj2 = jsonObject(rootObj, initLibConfig, "admob");
                ADMOB_BANNER_MAIN_SCREEN_ENABLED = jsonFlagEnabled(admobObj1, admobObj2, "main_screen", ADMOB_BANNER_MAIN_SCREEN_ENABLED);
                ADMOB_BANNER_PLACES_MAP_ENABLED = jsonFlagEnabled(admobObj1, admobObj2, "map_screen", ADMOB_BANNER_PLACES_MAP_ENABLED);
                ADMOB_BANNER_SAVED_PLACES_ENABLED = jsonFlagEnabled(admobObj1, admobObj2, "saved_places_screen", ADMOB_BANNER_SAVED_PLACES_ENABLED);
                ADMOB_BANNER_SEARCH_RESULTS_ENABLED = jsonFlagEnabled(admobObj1, admobObj2, "search_results_screen", ADMOB_BANNER_SEARCH_RESULTS_ENABLED);
                // Persists what the static block reads back on the next start, plus the timestamp
                // loadConfig checks.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("enabled_uber", UBER_ENABLED);
                editor.putBoolean("enabled_lyft", LYFT_ENABLED);
                editor.putBoolean("enabled_banners", BANNERS_ENABLED);
                editor.putBoolean("enabled_promotion-link", PROMO_LINK_ENABLED);
                editor.putFloat("facebook-sdk-probability", FACEBOOK_SDK_ENABLE_PROBABILITY);
                editor.putString("postback-url", POSTBACK_URL);
                editor.putBoolean("enable_gdpr_consent_dialog", GDPR_CONSENT_REQUIRED);
                editor.putString("google-analytics-id", GOOGLE_ANALYTICS_ID);
                editor.putFloat("google-analytics-sample-rate", GOOGLE_ANALYTICS_SAMPLE_RATE);
                editor.putBoolean("enabled_google-analytics-events-flag", GOOGLE_ANALYTICS_EVENTS_ENABLED);
                editor.putString("", PIWIK_URL);
                editor.putInt("", PIWIK_ID);
                editor.putBoolean("piwik-events-flag", PIWIK_TRACK_EVENTS);
                editor.putBoolean("piwik-exceptions-flag", PIWIK_TRACK_EXCEPTIONS);
                editor.putBoolean("enabled_admob_main_screen", ADMOB_BANNER_MAIN_SCREEN_ENABLED);
                editor.putBoolean("enabled_admob_map_screen", ADMOB_BANNER_PLACES_MAP_ENABLED);
                editor.putBoolean("enabled_admob_saved_places_screen", ADMOB_BANNER_SAVED_PLACES_ENABLED);
                editor.putBoolean("enabled_admob_search_results_screen", ADMOB_BANNER_SEARCH_RESULTS_ENABLED);
                editor.putLong("server_config_updated", System.currentTimeMillis());
                editor.commit();
                SmartLog.d("ServerHelper","Server config updated");
            } catch (Throwable t) {
                SmartLog.e("ServerHelper", t, "LoadConfigTask.applyNewServerConfiguration error");
            }
        }

        /**
         * Accepts either a JSON object or an array whose first element is used, and updates the
         * four promotion-link texts.
         */
        private static void applyPromoLinkSettings(Response response, TopPlacesAppPreferences prefs) {
            try {
                String responseStr = NetworkHelper.bodyAsUtf8String(response);
                SmartLog.v("ServerHelper","Promo link settings: " + responseStr);
                JSONObject rootObj;
                if ((responseStr != null) && responseStr.startsWith("[")) {
                    // An empty array yields null here, so rootObj.has throws and the catch logs it
                    // without writing anything.
                    rootObj = new JSONArray(responseStr).optJSONObject(0);
                } else {
                    rootObj = new JSONObject(responseStr);
                }
                SharedPreferences.Editor editor = prefs.edit();
                // When the response carries an "error" key, the texts are left alone and the empty
                // edit is committed.
                if (!rootObj.has("error")) {
                    String tmpVal = rootObj.optString("text");
                    // Empty or missing fields keep their previous text rather than clearing it.
                    if (!TextUtils.isEmpty(tmpVal)) {
                        PROMO_LINK_TEXT = tmpVal;
                    }
                    tmpVal = rootObj.optString("link_text");
                    if (!TextUtils.isEmpty(tmpVal)) {
                        PROMO_LINK_LINK_TEXT = tmpVal;
                    }
                    tmpVal = rootObj.optString("menu_text");
                    if (!TextUtils.isEmpty(tmpVal)) {
                        PROMO_LINK_MENU_TEXT = tmpVal;
                    }
                    tmpVal = rootObj.optString("");
                    if (!TextUtils.isEmpty(tmpVal)) {
                        PROMO_LINK_ANDROID_ID = tmpVal;
                    }
                    editor.putString("promotion-link-text", PROMO_LINK_TEXT);
                    editor.putString("promotion-link-link-text", PROMO_LINK_LINK_TEXT);
                    editor.putString("promotion-link-menu-text", PROMO_LINK_MENU_TEXT);
                    editor.putString("promotion-link-android-id", PROMO_LINK_ANDROID_ID);
                }
                editor.commit();
                SmartLog.d("ServerHelper","Promo link settings updated");
            } catch (Throwable t) {
                SmartLog.e("ServerHelper", t, "LoadConfigTask.applyPromoLinkSettings error");
            }
        }

        /**
         * Looks up jsonKey in json1, then in json2 when json1 is null or gives an empty string;
         * optString returns "" for a missing key.
         */
        private static boolean jsonFlagEnabled(JSONObject json1, JSONObject json2, String jsonKey, boolean defaultFlag) {
            try {
                String flagStr = null;
                if (json1 != null) {
                    flagStr = json1.optString(jsonKey);
                }
                if ((json2 != null) && (TextUtils.isEmpty(flagStr))) {
                    flagStr = json2.optString(jsonKey);
                }
                if (!TextUtils.isEmpty(flagStr)) {
                    String flag = flagStr.toLowerCase(Locale.US);
                    // "0", "off" and "false" in any case mean false; any other non-empty value,
                    // such as "1", "yes" or "OFF2", means true.
                    return !("0".equals(flag) || "off".equals(flag) || "false".equals(flag));
                }
            } catch (Throwable t) {
                SmartLog.e("ServerHelper", t, "jsonFlagEnabled " + jsonKey);
            }
            // Reached when neither object has a non-empty value or a lookup throws.
            return defaultFlag;
        }

        /**
         * Same lookup order as jsonFlagEnabled, then parses the text as a float percent.
         */
        private static float jsonPercent(JSONObject json1, JSONObject json2, String jsonKey, float defaultValue) {
            try {
                String percentStr = null;
                if (json1 != null) {
                    percentStr = json1.optString(jsonKey);
                }
                if ((json2 != null) && (TextUtils.isEmpty(percentStr))) {
                    percentStr = json2.optString(jsonKey);
                }
                if (!TextUtils.isEmpty(percentStr)) {
                    // An unparsable value throws and the method returns defaultValue.
                    float percent = Float.parseFloat(percentStr);
                    // Examples: -3 becomes 0 and 150 becomes 100, so the negative "all" value
                    // cannot come through this path; 0.4 becomes 40 while 1 stays 1.
                    if (percent < 0F) {
                        percent = 0F;
                    } else if (percent > 100F) {
                        percent = 100F;
                    } else if ((percent > 0F) && (percent < 1F)) {
                        // fraction given, convert to percent
                        percent *= 100F;
                    }
                    return percent;
                }
            } catch (Throwable t) {
                SmartLog.e("ServerHelper", t, "jsonPercent " + jsonKey);
            }
            return defaultValue;
        }

        /**
         * Same lookup order as the other helpers; an empty string counts as missing, so
         * defaultValue is returned.
         */
        private static String jsonString(JSONObject json1, JSONObject json2, String jsonKey, String defaultValue) {
            try {
                String str = null;
                if (json1 != null) {
                    str = json1.optString(jsonKey);
                }
                if ((json2 != null) && (TextUtils.isEmpty(str))) {
                    str = json2.optString(jsonKey);
                }
                if (!TextUtils.isEmpty(str)) {
                    return str;
                }
            } catch (Throwable t) {
                SmartLog.e("ServerHelper", t, "jsonString " + jsonKey);
            }
            return defaultValue;
        }

        /**
         * optJSONObject gives null when the key is missing or not an object, and then json2 is
         * tried; the result may be null.
         */
        private static JSONObject jsonObject(JSONObject json1, JSONObject json2, String jsonKey) {
            JSONObject result = null;
            try {
                if (json1 != null) {
                    result = json1.optJSONObject(jsonKey);
                }
                if ((result == null) && (json2 != null)) {
                    result = json2.optJSONObject(jsonKey);
                }
            } catch (Throwable t) {
                SmartLog.e("ServerHelper", t, "jsonObject " + jsonKey);
                return null;
            }
            return result;
        }

    }

    /**
     * Records the owner-link click first, then builds the listing URL from separately encoded
     * parts and opens it.
     */
    public static void openLinkForPlaceOwner(Context context, String placeId, String placeName, String promotionId) {
        trackPlaceOwnerLinkClick(placeId, promotionId);
        String request = SERVER_URL + "business-listings?";
        try {
            // A part whose encoding throws (URLEncoder.encode fails on null) is logged and left
            // out, and the URL is still opened.
            request += "" + URLEncoder.encode(promotionId, "UTF-8");
        } catch (Throwable e) {
            SmartLog.e("ServerHelper", "" + promotionId, e);
        }
        try {
            request += "placeId=" + URLEncoder.encode(placeId, "UTF-8") + "&";
        } catch (Throwable e) {
            SmartLog.e("ServerHelper", "placeId=" + placeId, e);
        }
        try {
            request += "placeName=" + URLEncoder.encode(placeName, "UTF-8");
        } catch (Throwable e) {
            SmartLog.e("ServerHelper", "placeName=" + placeName, e);
        }

        Utils.openWebsite(context, request);
    }

    /**
     * Encrypts with CRYPT and returns the bytes as hex text.
     */
    public static String encryptData(String value) {
        String result = MCrypt.bytesToHex(CRYPT.encrypt(value));
        return result;
    }

    public static String decryptData(String value) {
        // trim removes leading and trailing characters up to U+0020 from the decrypted text before
        // it is used.
        return CRYPT.decrypt(value).trim();
    }

    static TopPlacesAppPreferences getPreferences() {
        return Application.getPreferences();
    }

    /**
     * The random decision is made once per install and saved, so later calls return the same
     * answer; the negative "all" case is not saved, so a later probability still applies.
     */
    public static boolean shouldInitFacebookSdk() {
        boolean result;
        TopPlacesAppPreferences prefs = getPreferences();
        // A saved choice always wins over the current probability.
        if (prefs.contains("saved_enable_facebook_sdk")) {
            result = prefs.getBoolean("saved_enable_facebook_sdk", true);
        } else {
            float probability = FACEBOOK_SDK_ENABLE_PROBABILITY;
            if (probability < 0F) { // All
                result = true;
            } else {
                // probability is a percent value (0..100)
                result = ((Math.random() * 100F) <= probability);
                // Save.
                SharedPreferences.Editor editor = prefs.edit();
                // apply() saves asynchronously, so the method does not wait for the write.
                editor.putBoolean("saved_enable_facebook_sdk", result);
                editor.apply();
            }
        }
        return result;
    }

    /**
     * A null context falls back to the application context.
     */
    public static boolean shouldTestPromoLink(Context ctx) {
        if (ctx == null) {
            ctx = Application.getContext();
        }
        // The flag is checked first, so the lang_code resource is only read when promotion links
        // are enabled.
        return PROMO_LINK_ENABLED && "".equals(ctx.getString(R.string.lang_code));
    }

}
