/*
 * Immutable ad settings parsed from the remote config's norbelor section plus optional
 * ads-optimisation data. fromJson picks the banner and interstitial fallback orders, reads the app
 * ids and the buy-pro rate, and sorts each enabled unit entry into banner or interstitial
 * placements by matching its internal id against the ids the app registered. AdsManager reads the
 * result through the getters to initialise the SDKs and configure each slot.
 */
package com.norbelor.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class Config {
    private final String adMobAppId;
    private final String startAppAppId;
    private final long fallbackInterstitialMinDelaySeconds;
    /**
     * Clamped to the range 0 to 1 in fromJson; AdsManager compares it against 1/count.
     */
    private final double buyProBannerShowRate;
    private final Map<String, PlacementConfig> bannerPlacements;
    private final Map<String, PlacementConfig> interstitialPlacements;
    private final List<String> bannersFallbackOrder;
    private final List<String> interstitialFallbackOrder;

    private Config(String adMobAppId, String startAppAppId, long fallbackInterstitialMinDelaySeconds,
            double buyProBannerShowRate,
            List<String> bannersFallbackOrder, List<String> interstitialFallbackOrder,
            Map<String, PlacementConfig> bannerPlacements,
            Map<String, PlacementConfig> interstitialPlacements)
    {
        this.adMobAppId = adMobAppId;
        this.startAppAppId = startAppAppId;
        this.fallbackInterstitialMinDelaySeconds = fallbackInterstitialMinDelaySeconds;
        this.buyProBannerShowRate = buyProBannerShowRate;
        // The fallback lists are copied and then made read-only. The placement maps are wrapped
        // without copying, and fromJson keeps no other reference to them.
        this.bannersFallbackOrder = Collections.unmodifiableList(new ArrayList<>(bannersFallbackOrder));
        this.interstitialFallbackOrder =
                Collections.unmodifiableList(new ArrayList<>(interstitialFallbackOrder));
        this.bannerPlacements = Collections.unmodifiableMap(bannerPlacements);
        this.interstitialPlacements = Collections.unmodifiableMap(interstitialPlacements);
    }

    String getAdMobAppId() {
        return adMobAppId;
    }

    String getStartAppAppId() {
        return startAppAppId;
    }

    double getBuyProBannerShowRate() {
        return buyProBannerShowRate;
    }

    Map<String, PlacementConfig> getBannerPlacements() {
        return bannerPlacements;
    }

    Map<String, PlacementConfig> getInterstitialPlacements() {
        return interstitialPlacements;
    }

    List<String> getBannersFallbackOrder() {
        return bannersFallbackOrder;
    }

    List<String> getInterstitialFallbackOrder() {
        return interstitialFallbackOrder;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Config{");
        sb.append("adMobAppId='").append(adMobAppId).append('\'');
        sb.append(", startAppAppId='").append(startAppAppId).append('\'');
        sb.append(", fallbackInterstitialMinDelaySeconds=").append(fallbackInterstitialMinDelaySeconds);
        sb.append(", buyProBannerShowRate=").append(buyProBannerShowRate);
        sb.append(", bannersFallbackOrder=").append(bannersFallbackOrder);
        sb.append(", interstitialFallbackOrder=").append(interstitialFallbackOrder);
        sb.append(", bannerPlacements=").append(bannerPlacements);
        sb.append(", interstitialPlacements=").append(interstitialPlacements);
        sb.append('}');
        return sb.toString();
    }

    static Config fromJson(
            JSONObject config,
            JSONObject adsOptimization,
            Set<String> bannerInternalIds,
            Set<String> interstitialInternalIds)
        throws Exception
    {
        // Base order from "ad_fallback_logic". Banners start from this same list, so a banner
        // override below never changes it.
        List<String> interstitialFallbackOrder =
                extractFallbackOrder(config.optString("ad_fallback_logic", ""));
        List<String> bannerFallbackOrder = interstitialFallbackOrder;
        // Precedence for each slot type: a non-empty value in the optimisation data, then the
        // key's presence in the config, then the base order. A key that is present but empty still
        // yields the built-in default list, because extractFallbackOrder maps "" to it.
        if (!adsOptimization.optString("banner_ad_fallback_logic", "").isEmpty()) {
            bannerFallbackOrder =
                    extractFallbackOrder(adsOptimization.optString("banner_ad_fallback_logic", ""));
        } else if (config.has("banner_ad_fallback_logic")) {
            bannerFallbackOrder =
                    extractFallbackOrder(config.optString("banner_ad_fallback_logic", ""));
        }
        if (!adsOptimization.optString("interstitial_ad_fallback_logic", "").isEmpty()) {
            interstitialFallbackOrder =
                    extractFallbackOrder(
                            adsOptimization.optString("interstitial_ad_fallback_logic", ""));
        }  else if (config.has("interstitial_ad_fallback_logic")) {
            interstitialFallbackOrder =
                    extractFallbackOrder(config.optString("interstitial_ad_fallback_logic", ""));
        }

        // getJSONObject throws when "app_ids" is missing, which fails the whole parse; missing ids
        // inside it default to "-1" and "".
        String adMobAppId = config.getJSONObject("app_ids").optString("admob", "-1");
        String startAppAppId = config.getJSONObject("app_ids").optString("startapp", "");
        long fallbackInterstitialMinDelaySeconds =
            config.optLong("fallback_interstitial_min_delay_seconds", 60);
        // For example, 1.5 becomes 1.0, -0.2 becomes 0.0, and an absent key gives 0.1.
        double buyProBannerShowRate =
                Math.min(
                        Math.max(config.optDouble("buy_pro_banner_show_rate", 0.1), 0.0),
                        1.0);
        // A single families flag for the whole config, copied into every placement.
        boolean adMobDesignedForFamilies =
                config.optBoolean("admob_is_designed_for_families", false);

        Map<String, PlacementConfig> bannerPlacements = new HashMap<>();
        Map<String, PlacementConfig> interstitialPlacements = new HashMap<>();
        JSONArray unitIds = config.getJSONArray("unit_ids");
        for (int i = 0; i < unitIds.length(); ++i) {
            JSONObject ids = unitIds.getJSONObject(i);

            // Entries are enabled by default; a disabled entry produces no placement at all.
            boolean enabled = ids.optBoolean("enabled", true);
            if (!enabled) {
                continue;
            }

            // When optString yields "null" but the value reads as a long, the id becomes that
            // number's decimal text, so a numeric id can match a registered string id.
            String internalPlacementId = ids.optString("internal", "null");
            long internalPlacementIdNumber = ids.optLong("internal", Long.MIN_VALUE);
            if (internalPlacementId.equals("null") && internalPlacementIdNumber != Long.MIN_VALUE) {
                internalPlacementId = String.valueOf(internalPlacementIdNumber);
            }
            // Absent network ids become "-1".
            String adMobPlacementId = ids.optString("admob", "-1");
            String moPubPlacementId = ids.optString("mopub", "-1");
            String facebookPlacementId = ids.optString("facebook", "-1");

            PlacementConfig placementConfig =
                new PlacementConfig(
                    adMobPlacementId,
                    adMobDesignedForFamilies,
                    moPubPlacementId,
                    facebookPlacementId);
            // An id registered as both banner and interstitial goes to banners only. Ids
            // registered as neither are dropped, and a repeated id keeps its last entry.
            if (bannerInternalIds.contains(internalPlacementId)) {
                bannerPlacements.put(internalPlacementId, placementConfig);
            } else if (interstitialInternalIds.contains(internalPlacementId)) {
                interstitialPlacements.put(internalPlacementId, placementConfig);
            }
        }

        return new Config(
            adMobAppId,
            startAppAppId,
            fallbackInterstitialMinDelaySeconds,
            buyProBannerShowRate,
            bannerFallbackOrder,
            interstitialFallbackOrder,
            bannerPlacements,
            interstitialPlacements);
    }

    /**
     * Splits a comma list, then lower-cases and trims each name: " AdMob, Facebook" gives [admob,
     * facebook]. Empty input uses the built-in default order of five names.
     */
    private static List<String> extractFallbackOrder(String adFallbackLogic)
    {
        if (adFallbackLogic.equals("")) {
            adFallbackLogic = "admob,startapp,mopub,facebook,buypro";
        }
        String[] logicArray = adFallbackLogic.split(",");

        List<String> rv = new ArrayList<>();
        for (String adNetwork : logicArray) {
            rv.add(adNetwork.toLowerCase().trim());
        }
        return rv;
    }
}
