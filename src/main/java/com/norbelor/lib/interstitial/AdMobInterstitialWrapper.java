/*
 * Holds one AdMob interstitial for a placement and starts loading it as soon as the wrapper is
 * built, using the designed-for-families extra when the config asks for it. InterstitialManager
 * then polls isLoaded and calls show.
 */
package com.norbelor.lib.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.norbelor.lib.PlacementConfig;

class AdMobInterstitialWrapper extends InterstitialWrapper {

    private final InterstitialAd admobInterstitial;
    private final PlacementConfig adConfig;

    AdMobInterstitialWrapper(PlacementConfig adConfig, Context context) {
        this.adConfig = adConfig;
        admobInterstitial = new InterstitialAd(context);
        admobInterstitial.setAdUnitId(adConfig.getAdMobPlacementId());
        // The request is sent once at construction; nothing here loads again after the ad is
        // shown.
        loadAd();
    }

    @Override
    boolean isLoaded() {
        return admobInterstitial.isLoaded();
    }

    @Override
    void show(Activity activity) {
        // The AdMob interstitial shows on its own, so the activity argument is not passed on.
        admobInterstitial.show();
    }

    private void loadAd() {
        // For family placements the request carries the designed-for-families extra; otherwise a
        // default request is sent.
        if (adConfig.getAdMobDesignedForFamilies()) {
            Bundle extras = new Bundle();
            extras.putBoolean("is_designed_for_families", true);
            AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            admobInterstitial.loadAd(adRequest);
        } else {
            admobInterstitial.loadAd(new AdRequest.Builder().build());
        }
    }
}
