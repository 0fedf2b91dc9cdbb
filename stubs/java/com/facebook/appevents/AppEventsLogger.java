// Stand-in for the Facebook SDK's app events (analytics; its servers can't be had): records app
// activation in the Android log; nothing is sent.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context context) {
        Log.i("FacebookAppEvents", "activateApp");
    }

    public static void deactivateApp(Context context) {
        Log.i("FacebookAppEvents", "deactivateApp");
    }
}
