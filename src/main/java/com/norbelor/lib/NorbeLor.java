package com.norbelor.lib;

import android.app.Activity;
import android.content.Context;

import com.norbelor.lib.util.Checks;

import java.util.List;

/**
 * This class provides API to the library. It allows the client to place banners.
 */
public final class NorbeLor {

    /**
     * A no-op callback for showInterstitial; the interface currently declares no methods.
     */
    private static final InterstitialCallback STUB_INTERSTITIAL_CALLBACK =
            new InterstitialCallback() {};

    /**
     * The private implementation, created in {@link #init(List, List, Context)}
     */
    private static AdsManager IMPL;

    /**
     * Initialize the library.
     *
     * @param bannerIds List of banners this app will screen
     */
    public static void init(
            List<String> bannerIds,
            List<String> interstitialIds,
            Context context)
    {
        // Every entry point must run on the main thread; AdsManager state is not synchronized.
        Checks.checkMainThread();
        Checks.checkNotNull(bannerIds);
        Checks.checkNotNull(interstitialIds);
        Checks.checkNotNull(context);

        // Later init calls are ignored, even with different ids or context.
        if (IMPL != null) {
            return;
        }

        IMPL = new AdsManager(
                bannerIds,
                interstitialIds,
                null,
                context
        );
    }

    public static void enableAds() {
        Checks.checkMainThread();
        // Calling this before init throws NullPointerException, since IMPL is still null; the same
        // holds for the other entry points.
        IMPL.enableAds();
    }

    public static void disableAds() {
        Checks.checkMainThread();
        IMPL.disableAds();
    }

    public static void placeBanner(Activity activity, String bannerId, BannerPosition position) {
        Checks.checkMainThread();
        Checks.checkNotNull(activity);
        Checks.checkNotNull(position);
        IMPL.placeBanner(activity, bannerId, position);
    }

    /** Shows the first loaded interstitial of the given placement. */
    public static void showInterstitial(Activity activity, String interstitialId) {
        Checks.checkMainThread();
        Checks.checkNotNull(activity);
        IMPL.showInterstitial(activity, interstitialId, STUB_INTERSTITIAL_CALLBACK);
    }

    public static void onCreateActivity(Activity activity) {
        Checks.checkMainThread();
        Checks.checkNotNull(activity);
        IMPL.onCreateActivity(activity);
    }

    public static void onStartActivity(Activity activity) {
        Checks.checkMainThread();
        Checks.checkNotNull(activity);
        IMPL.onStartActivity(activity);
    }

    public static void onStopActivity(Activity activity) {
        Checks.checkMainThread();
        Checks.checkNotNull(activity);
    }

    public static void onDestroyActivity(Activity activity) {
        Checks.checkMainThread();
        Checks.checkNotNull(activity);
        IMPL.onDestroyActivity(activity);
    }
}
