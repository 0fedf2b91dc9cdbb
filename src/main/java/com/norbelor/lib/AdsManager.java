/*
 * Manages banner and interstitial slots for the placement ids registered at construction, and
 * drives them from Activity lifecycle calls. A banner is inserted by re-wrapping an Activity's
 * content view, tagged with that Activity, and started or stopped according to one global enabled
 * flag. The first onStartActivity starts a background fetch of remote config through InitLib. On
 * the main thread that result is parsed into a Config, which initialises the ad SDKs and hands
 * placement ids and fallback orders to every banner and interstitial that already exists; banners
 * placed later read the same Config directly. While at least one Activity is created, a local
 * broadcast receiver records video ad parameters.
 */
package com.norbelor.lib;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.MobileAds;
import com.initlib.InitLib;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.norbelor.lib.banner.BannerView;
import com.norbelor.lib.interstitial.InterstitialManager;
import com.norbelor.lib.util.DebugLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class AdsManager {
    private final Context appContext;
    private final DebugLogger logger;
    private Config config;
    private final BuyProBannerPresenter buyProPresenter;

    /**
     * configLoaded and configLoading together gate fetchConfig: a fetch starts only when neither
     * is set, and a failed parse clears both so a later onStartActivity tries again.
     */
    private boolean configLoaded;
    private boolean configLoading;
    private boolean adsEnabled;
    /**
     * Placed banners by id; an id is present only between placeBanner and unplaceBanner, which is
     * how a second placement of the same id is refused.
     */
    private final Map<String, BannerView> bannerAds = new HashMap<>();
    private final List<String> bannerIds = new ArrayList<>();
    /**
     * One InterstitialManager per registered interstitial id, all created up front before any
     * config exists.
     */
    private final Map<String, InterstitialManager> interstitialAds = new HashMap<>();
    /**
     * Per-banner count of placements since the buy-pro banner was last chosen; see
     * shouldShowBuyProBanner.
     */
    private final Map<String, Integer> bannerShowCounts = new HashMap<>();
    /**
     * -1 means no value has yet been received from the video parameters broadcast.
     */
    private long minDelay = -1;
    private long lastAdShownTime;
    private boolean initSdkSuccess;
    /**
     * Number of onCreateActivity calls not yet matched by onDestroyActivity.
     */
    private int createdActivities;


    /**
     * Reads a "videoAdParams" local broadcast: "iss" is taken every time and becomes false when
     * absent, while "md" and "lst" are applied only when present and not -1, so a broadcast that
     * omits them keeps the earlier values.
     */
    private BroadcastReceiver videoParamsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initSdkSuccess = intent.getBooleanExtra("iss", false);
            logger.info(String.format("VideoAdParams: initSdkSuccess: %b", initSdkSuccess));
            if (!(intent.getLongExtra("md", -1) == -1)) {
                minDelay = intent.getLongExtra("md", -1);
                logger.info(String.format("VideoAdParams: minDelay: %d", minDelay));
            }
            if (!(intent.getLongExtra("lst", -1) == -1)) {
                lastAdShownTime = intent.getLongExtra("lst", -1);
                logger.info(String.format("VideoAdParams: lastAdShownTime: %d", lastAdShownTime));
            }
        }
    };

    AdsManager(
            List<String> bannerIds,
            List<String> interstitialIds,
            BuyProBannerPresenter buyProPresenter,
            Context context) {
        // Only the application context is kept, so no Activity is held for the lifetime of the
        // manager.
        appContext = context.getApplicationContext();
        logger = new DebugLogger("NorbeLor", context);
        this.bannerIds.addAll(bannerIds);
        for (String internalId : interstitialIds) {
            interstitialAds.put(internalId, new InterstitialManager(context));
        }
        this.buyProPresenter = buyProPresenter;
    }

    void enableAds() {
        if (adsEnabled) {
            logger.info("Ads already enabled.");
            return;
        }

        logger.info("Enable ads.");

        // Enable ads
        adsEnabled = true;
        // Only banners tagged with an Activity are started; placeBanner sets the tag as its last
        // step and unplaceBanner clears it.
        for (BannerView ads : bannerAds.values()) {
            if (ads.getTag() != null) {
                ads.start();
            }
        }
    }

    void disableAds() {
        if (!adsEnabled) {
            logger.info("Ads already disabled.");
            return;
        }

        logger.info("Disable ads.");

        // Disable ads
        adsEnabled = false;
        // Stopping leaves banners placed, so the next enableAds resumes them.
        for (BannerView ads : bannerAds.values()) {
            ads.stop();
        }
    }

    void placeBanner(Activity activity, String bannerId, BannerPosition position) {
        logger.info("Place banner " + bannerId + ".");

        if (!bannerIds.contains(bannerId)) {
            logger.info("A banner with id " + bannerId + " is not registered in the code.");
            return;
        }

        if (bannerAds.containsKey(bannerId)) {
            logger.info("A banner with id " + bannerId + " is already placed.");
            return;
        }

        // The first child of the content frame is detached and re-parented into a vertical
        // LinearLayout next to the banner, so the Activity's content view must already be set; any
        // further children of the frame stay where they are.
        ViewGroup origin = (ViewGroup) activity.findViewById(android.R.id.content);
        View contentView = origin.getChildAt(0);
        origin.removeView(contentView);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        // shouldShowBuyProBanner advances this id's counter on every placement, even before config
        // has loaded.
        BannerView bannerAd = new BannerView(activity, buyProPresenter, shouldShowBuyProBanner(bannerId));
        // If config is already loaded, ids are applied now; otherwise fetchConfig applies them to
        // every banner in bannerAds once parsing finishes.
        if (config != null && canShowBanners(activity)) {
            PlacementConfig unitIds = config.getBannerPlacements().get(bannerId);
            bannerAd.setAds(unitIds, config.getBannersFallbackOrder());
        }
        bannerAds.put(bannerId, bannerAd);
        // Kept stopped while it is attached; at the end it is started only if ads are enabled.
        bannerAd.stop();

        // Possibly prevent a bug when a banner is added to two parents
        ViewGroup oldBannerAdParent = (ViewGroup) bannerAd.getParent();
        if (oldBannerAdParent != null) {
            oldBannerAdParent.removeView(bannerAd);
        }

        // Add banner to the layout in the correct order w.r.t. the position
        if (position == BannerPosition.TOP) {
            layout.addView(bannerAd, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        }

        // Height 0 with weight 1 gives the content all the space the wrap-content banner leaves,
        // so the banner keeps its own height at TOP or BOTTOM.
        LinearLayout.LayoutParams contentViewLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0
        );
        contentViewLayoutParams.weight = 1;
        layout.addView(contentView, contentViewLayoutParams);
        if (position == BannerPosition.BOTTOM) {
            layout.addView(bannerAd, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        }

        // A new root
        origin.addView(layout);

        // If was enabled, enable
        if (adsEnabled) {
            logger.info("Ads enabled. Banner " + bannerId + " enabled.");
            bannerAd.start();
        } else {
            logger.info("Ads disabled. Banner " + bannerId + " disabled.");
            bannerAd.stop();
        }

        // The tag records the owning Activity: onDestroyActivity matches on it to unplace that
        // Activity's banners, and enableAds starts only tagged banners.
        bannerAd.setTag(activity);
    }

    void unplaceBanner(String bannerId) {
        logger.info("Unplace banner " + bannerId + ".");

        if (!bannerIds.contains(bannerId)) {
            logger.info("A banner with id " + bannerId + " is not registered in the code.");
            return;
        }

        if (!bannerAds.containsKey(bannerId)) {
            logger.warning("A banner with id " + bannerId + " hasn't been placed.");
            return;
        }

        // Removing the entry from the map first lets the same id be placed again later.
        BannerView ads = bannerAds.remove(bannerId);
        ads.stop();

        ViewGroup parent = (ViewGroup) ads.getParent();
        if (parent != null) {
            parent.removeView(ads);
        }
        // Clearing the tag drops the view's reference to the Activity before the banner is
        // released.
        ads.setTag(null);
        ads.release();
    }

    void showInterstitial(Activity activity, String interstitialId, InterstitialCallback callback) {
        // An unknown interstitial id is ignored without logging.
        InterstitialManager ads = interstitialAds.get(interstitialId);
        if (ads != null) {
            ads.show(activity, callback);
        }
    }

    void onCreateActivity(Activity activity) {
        // Every interstitial manager gets onResume on each Activity creation and onPause on each
        // destruction, not only for the Activity that shows it.
        for (InterstitialManager ads : interstitialAds.values()) {
            ads.onResume(activity);
        }
        // The receiver is registered by the first live Activity and unregistered with the last.
        if (createdActivities++ == 0) {
            LocalBroadcastManager.getInstance(appContext).registerReceiver(videoParamsReceiver,
                    new IntentFilter("videoAdParams"));
        }
    }

    void onStartActivity(Activity activity) {
        // The fetch runs once per process, unless parsing fails, in which case the next
        // onStartActivity retries.
        if (!configLoaded && !configLoading) {
            fetchConfig(activity);
        }
    }

    void onDestroyActivity(Activity activity) {
        for (InterstitialManager ads : interstitialAds.values()) {
            ads.onPause(activity);
        }
        // Iterates over a copy because unplaceBanner removes entries from bannerAds, which would
        // otherwise throw ConcurrentModificationException mid-iteration.
        for (Map.Entry<String, BannerView> entry : new HashMap<>(bannerAds).entrySet()) {
            String bannerId = entry.getKey();
            BannerView bannerAd = entry.getValue();
            if (activity.equals(bannerAd.getTag())) {
                unplaceBanner(bannerId);
            }
        }
        if (--createdActivities == 0) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(videoParamsReceiver);
        }
    }

    private void fetchConfig(final Activity activity) {
        // Set synchronously on the main thread, so onStartActivity calls made while the fetch runs
        // do not start a second thread.
        configLoading = true;
        final Application application = activity.getApplication();
        final InitLib initLib = InitLib.getInstance(application);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both loads run on the worker thread; everything that touches views, the SDKs or
                // this object's fields is posted back to the main looper.
                final JSONObject config = initLib.loadFreshConfig();
                final JSONObject adsOptimizationData = initLib.loadFreshAdsOptimizationData();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject norbeLorConfig;
                            // A missing "norbelor" section gives a stub with every known id and
                            // no network ids.
                            if (config.has("norbelor")) {
                                norbeLorConfig = config.getJSONObject("norbelor");
                            } else {
                                norbeLorConfig = createStubConfig();
                            }
                            JSONObject adsOptimizationDataToUse = adsOptimizationData;
                            // When optimisation is off, an empty object makes Config.fromJson use
                            // the fallback orders from the config itself.
                            if (!norbeLorConfig.optBoolean("ads_optimization_enabled", true)) {
                                adsOptimizationDataToUse = new JSONObject();
                            }
                            logger.info("Ads optimization data to use: " + adsOptimizationDataToUse);
                            AdsManager.this.config =
                                    Config.fromJson(
                                            norbeLorConfig,
                                            adsOptimizationDataToUse,
                                            new HashSet<>(bannerIds),
                                            interstitialAds.keySet()
                                    );
                            logger.info(AdsManager.this.config.toString());

                            // Initialize ad libraries
                            MobileAds.initialize(
                                    application,
                                    AdsManager.this.config.getAdMobAppId()
                            );
                            StartAppSDK.init(
                                    activity,
                                    AdsManager.this.config.getStartAppAppId(),
                                    false
                            );
                            StartAppAd.disableSplash();

                            // Init banners and interstitials
                            if (canShowBanners(activity)) {
                                // Only banners placed before the config arrived need this; banners
                                // whose ids are missing from the config are left unchanged.
                                for (Map.Entry<String, BannerView> entry : bannerAds.entrySet()) {
                                    String internalId = entry.getKey();
                                    if (AdsManager.this.config.getBannerPlacements().containsKey(internalId)) {
                                        PlacementConfig placementConfig =
                                                AdsManager.this.config.getBannerPlacements().get(internalId);
                                        BannerView bannerAd = entry.getValue();
                                        bannerAd.setAds(
                                                placementConfig,
                                                AdsManager.this.config.getBannersFallbackOrder()
                                        );
                                    }
                                }
                            }
                            for (Map.Entry<String, PlacementConfig> entry :
                                    AdsManager.this.config.getInterstitialPlacements().entrySet()) {
                                String internalId = entry.getKey();
                                PlacementConfig ids = entry.getValue();
                                // This lookup cannot miss, because Config.fromJson keeps only
                                // interstitial placements whose ids are keys of interstitialAds.
                                InterstitialManager interstitialAds =
                                        AdsManager.this.interstitialAds.get(internalId);
                                interstitialAds.setAds(ids, AdsManager.this.config.getInterstitialFallbackOrder());
                            }

                            configLoaded = true;
                            configLoading = false;
                        } catch (Exception e) {
                            logger.error("Failed to parse a config from InitLib.", e);
                            configLoaded = false;
                            configLoading = false;
                        }
                    }
                });
            }
        }).start();
    }

    private boolean canShowBanners(Context context) {
        final InitLib initLib = InitLib.getInstance(context.getApplicationContext());
        JSONObject config = initLib.getConfig();
        // True when InitLib reports loading as blocked or when either banner flag is set in
        // InitLib's current config; both flags default to false.
        return initLib.isConfigLoadingBlocked() ||
                config.optBoolean("ad_banners_enabled", false) ||
                config.optBoolean("country_ad_banners_enabled", false);
    }

    /**
     * Builds the minimal shape Config.fromJson requires: one "unit_ids" entry per registered id
     * with only "internal" set, plus an empty "app_ids". Every placement therefore gets "-1"
     * network ids, and the AdMob app id becomes "-1".
     */
    private JSONObject createStubConfig() {
        try {
            JSONObject rv = new JSONObject();
            JSONArray unitIds = new JSONArray();
            for (String internalId : bannerIds) {
                JSONObject ids = new JSONObject();
                ids.put("internal", internalId);
                unitIds.put(ids);
            }
            for (String internalId : interstitialAds.keySet()) {
                JSONObject ids = new JSONObject();
                ids.put("internal", internalId);
                unitIds.put(ids);
            }
            rv.put("unit_ids", unitIds);
            rv.put("app_ids", new JSONObject());
            return rv;
        } catch (Exception e) {
            logger.error("Failed to create stub config.", e);
            return new JSONObject();
        }
    }

    /**
     * Counts placements per id and returns true when 1/count is at most the configured rate, then
     * resets the count. With rate 0.1, the first nine placements give 1, 0.5, … 0.111, all above
     * 0.1, and the tenth gives 0.1, so every tenth placement shows the buy-pro banner. Rate 0
     * never shows it and rate 1 always does. Before config loads it returns false while the count
     * keeps growing.
     */
    private boolean shouldShowBuyProBanner(String bannerId) {
        // Increment show counts
        if (!bannerShowCounts.containsKey(bannerId)) {
            bannerShowCounts.put(bannerId, 0);
        }
        bannerShowCounts.put(bannerId, bannerShowCounts.get(bannerId) + 1);

        // Check if we need to show it now
        boolean rv = (config != null && (1. / bannerShowCounts.get(bannerId)) <= config.getBuyProBannerShowRate());
        if (rv) {
            bannerShowCounts.put(bannerId, 0);
        }
        return rv;
    }
}
