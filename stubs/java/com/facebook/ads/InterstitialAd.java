// Stand-in for Facebook Audience Network (ad service, not served here): an interstitial that
// reports loaded and logs when it is shown.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private final String placementId;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    private boolean loaded;

    public void loadAd() {
        loaded = true;
        Log.i("FacebookAds", "interstitial loaded: " + placementId);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void show() {
        Log.i("FacebookAds", "interstitial shown: " + placementId);
    }
}
