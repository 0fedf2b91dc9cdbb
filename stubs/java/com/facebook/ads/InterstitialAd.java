// Stand-in for Facebook Audience Network (ad service, not served here): an interstitial that
// reports loaded.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private final String placementId;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void loadAd() {
        Log.i("FacebookAds", "interstitial loaded: " + placementId);
    }
}
