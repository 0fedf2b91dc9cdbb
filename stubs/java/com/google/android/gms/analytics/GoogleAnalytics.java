// Stand-in for Google Analytics (its servers can't be had): hands out trackers that record hits.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setDryRun(boolean dryRun) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public Tracker newTracker(int configResId) {
        return new Tracker("xml:" + configResId);
    }
}
