// Stand-in for the MoPub SDK (ad service, not served here): an interstitial that reports loaded.
package com.mopub.mobileads;

import android.app.Activity;
import android.util.Log;

public class MoPubInterstitial {
    private final String adUnitId;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void load() {
        Log.i("MoPub", "interstitial loaded: " + adUnitId);
    }

    public void destroy() {
    }
}
