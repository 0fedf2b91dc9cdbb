// Stand-in for the Matomo (Piwik) SDK: hands out trackers.
package org.piwik.sdk;

import android.content.Context;

public class Piwik {
    private static final Piwik INSTANCE = new Piwik();

    public static Piwik getInstance(Context context) {
        return INSTANCE;
    }

    public Tracker newTracker(TrackerConfig config) {
        return new Tracker();
    }
}
