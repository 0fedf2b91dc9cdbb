// Stand-in for the StartApp SDK (ad service, not served here): an interstitial that reports loaded.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

public class StartAppAd {
    public StartAppAd(Context context) {
    }

    public static void disableSplash() {
    }

    public void loadAd() {
        Log.i("StartApp", "interstitial loaded");
    }
}
