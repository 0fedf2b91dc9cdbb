// Stand-in for a Google Analytics tracker: records the hits it is sent in `hits` and the Android
// log; nothing is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracker {
    private final Map<String, String> fields = new HashMap<>();
    public final List<Map<String, String>> hits = new CopyOnWriteArrayList<>();

    Tracker(String trackingId) {
        fields.put("tid", trackingId);
    }

    public void setAppId(String appId) {
        fields.put("aid", appId);
    }

    public void setAppVersion(String version) {
        fields.put("av", version);
    }

    public void setAppName(String name) {
        fields.put("an", name);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setSampleRate(double rate) {
        fields.put("sf", String.valueOf(rate));
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<>(fields);
        all.putAll(hit);
        hits.add(all);
        Log.i("GoogleAnalytics", String.valueOf(all));
    }
}
