// Stand-in for the AdMob SDK (ad service, not served here): the banner's load results.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
