// Stand-in for Crashlytics (crash reporting; its servers can't be had): records to the Android log,
// sends nothing.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "recorded exception", throwable);
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, "Crashlytics", tag + ": " + message);
    }
}
