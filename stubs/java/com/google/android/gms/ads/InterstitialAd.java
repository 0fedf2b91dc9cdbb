// Stand-in for the AdMob SDK (ad service, not served here): an interstitial that loads when it has a
// unit id (none is empty or "-1", as for AdView), and logs when it is shown.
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
        Log.i("AdMob", isLoaded() ? "interstitial loaded: " + adUnitId : "no fill");
    }

    public boolean isLoaded() {
        return adUnitId != null && !adUnitId.isEmpty() && !adUnitId.equals("-1");
    }

    public void show() {
        Log.i("AdMob", "interstitial shown: " + adUnitId);
    }
}
