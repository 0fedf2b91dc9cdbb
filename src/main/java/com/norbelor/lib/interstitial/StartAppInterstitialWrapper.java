/*
 * Holds one StartApp interstitial that begins loading when the wrapper is built; isLoaded reports
 * its readiness and show displays it.
 */
package com.norbelor.lib.interstitial;

import android.app.Activity;
import android.content.Context;

import com.startapp.android.publish.adsCommon.StartAppAd;
import com.norbelor.lib.util.DebugLogger;

class StartAppInterstitialWrapper extends InterstitialWrapper {

    private final DebugLogger logger;

    private final StartAppAd startAppAd;

    StartAppInterstitialWrapper(Context context) {
        this.logger = new DebugLogger("NorbeLor StartAppInterstitialWrapper", context);
        this.startAppAd = new StartAppAd(context);
        // Loading starts at construction with the context given to the manager.
        startAppAd.loadAd();
    }

    @Override
    boolean isLoaded() {
        return startAppAd.isReady();
    }

    @Override
    void show(Activity activity) {
        startAppAd.showAd();
    }
}
