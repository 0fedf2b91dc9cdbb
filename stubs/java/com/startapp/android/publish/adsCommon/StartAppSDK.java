// Stand-in for the StartApp SDK (ad service, not served here): remembers the app id it was started
// with; banners load only once it has one.
package com.startapp.android.publish.adsCommon;

import android.app.Activity;
import android.util.Log;

public class StartAppSDK {
    private static String appId;

    public static void init(Activity activity, String appId, boolean returnAds) {
        StartAppSDK.appId = appId;
        Log.i("StartApp", "initialized with app id " + appId);
    }

    public static boolean hasAppId() {
        return appId != null && !appId.isEmpty() && !appId.equals("-1");
    }
}
