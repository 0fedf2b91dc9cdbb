// Stand-in for the StartApp SDK (ad service, not served here): an interstitial that reports loaded
// and logs when it is shown.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

public class StartAppAd {
    public StartAppAd(Context context) {
    }

    public static void disableSplash() {
    }

    private boolean ready;

    public void loadAd() {
        ready = true;
        Log.i("StartApp", "interstitial loaded");
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        Log.i("StartApp", "interstitial shown");
    }
}
