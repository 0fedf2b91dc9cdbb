// Stand-in for the MoPub SDK (ad service, not served here): an interstitial that reports loaded
// and logs when it is shown.
package com.mopub.mobileads;

import android.app.Activity;
import android.util.Log;

public class MoPubInterstitial {
    private final String adUnitId;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    private boolean ready;

    public void load() {
        ready = true;
        Log.i("MoPub", "interstitial loaded: " + adUnitId);
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        Log.i("MoPub", "interstitial shown: " + adUnitId);
    }

    public void destroy() {
    }
}
