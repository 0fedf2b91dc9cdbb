/*
 * Holds one Facebook interstitial for the configured placement, starting its load at construction;
 * isLoaded and show delegate straight to the Facebook ad object.
 */
package com.norbelor.lib.interstitial;

import android.app.Activity;
import android.content.Context;

import com.facebook.ads.InterstitialAd;
import com.norbelor.lib.PlacementConfig;

public class FacebookInterstitialWrapper extends InterstitialWrapper {

    private final InterstitialAd facebookInterstitial;

    public FacebookInterstitialWrapper(PlacementConfig config, Context context) {
        facebookInterstitial = new InterstitialAd(context, config.getFacebookPlacementId());
        // Loading starts right away, so isLoaded may turn true before any activity is resumed.
        facebookInterstitial.loadAd();
    }

    @Override
    boolean isLoaded() {
        return facebookInterstitial.isAdLoaded();
    }

    @Override
    void show(Activity activity) {
        facebookInterstitial.show();
    }
}
