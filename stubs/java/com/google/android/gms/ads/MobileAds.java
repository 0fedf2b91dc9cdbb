// Stand-in for the AdMob SDK (ad service, not served here): records the app id it was started with.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String appId) {
        Log.i("AdMob", "initialized with app id " + appId);
    }
}
