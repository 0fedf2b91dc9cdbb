/*
 * Base type for one network's interstitial: subclasses report readiness and show the ad, and can
 * override the empty lifecycle hooks when their ad needs an activity.
 */
package com.norbelor.lib.interstitial;

import android.app.Activity;

abstract class InterstitialWrapper {

    abstract boolean isLoaded();

    abstract void show(Activity activity);

    void onResume(Activity activity) {
    }

    void onPause(Activity activity) {

    }
}
