// Stand-in for the AdMob SDK (ad service, not served here): an interstitial that reports loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        Log.i("AdMob", "interstitial loaded: " + adUnitId);
    }
}
