/*
 * Keeps a MoPub interstitial tied to one resumed activity, since it is created with an activity.
 * The first onResume binds the activity and starts a load, and onPause for that same activity
 * destroys the ad and unbinds it, so the next resume creates and loads a fresh one. On devices
 * below Jelly Bean nothing is ever created and isLoaded stays false.
 */
package com.norbelor.lib.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.mopub.mobileads.MoPubInterstitial;
import com.norbelor.lib.PlacementConfig;
import com.norbelor.lib.util.DebugLogger;

class MoPubInterstitialWrapper extends InterstitialWrapper {

    private final DebugLogger logger;
    private final String adUnitId;

    /**
     * The activity the current interstitial was created with, or null when none is bound.
     */
    private Activity activity;
    private MoPubInterstitial moPubInterstitial;

    MoPubInterstitialWrapper(PlacementConfig config, Context context) {
        this.logger = new DebugLogger("NorbeLor MoPubInterstitialWrapper", context);
        this.adUnitId = config.getMoPubPlacementId();
    }

    @Override
    void onResume(Activity activity) {
        // A resume while another activity is still bound is ignored, so only one interstitial
        // exists at a time.
        if (!isSupported() || this.activity != null) {
            return;
        }
        this.activity = activity;

        if (moPubInterstitial == null) {
            moPubInterstitial = new MoPubInterstitial(activity, adUnitId);
            moPubInterstitial.load();
        }
    }

    @Override
    void onPause(Activity activity) {
        // Pausing any activity other than the bound one leaves the ad in place.
        if (!isSupported() || this.activity != activity) {
            return;
        }
        moPubInterstitial.destroy();
        moPubInterstitial = null;
        this.activity = null;
    }

    @Override
    boolean isLoaded() {
        // False while no activity is bound, so show is never chosen for a destroyed or missing ad.
        return moPubInterstitial != null && moPubInterstitial.isReady();
    }

    @Override
    void show(Activity activity) {
        moPubInterstitial.show();
    }

    private boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
