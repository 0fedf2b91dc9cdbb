// Stand-in for a Matomo (Piwik) tracker: records what it is given in `tracked` and the Android log;
// nothing is sent.
package org.piwik.sdk;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracker {
    public final List<String> tracked = new CopyOnWriteArrayList<>();

    Tracker() {
    }

    public void track(String what) {
        tracked.add(what);
        Log.i("Piwik", what);
    }
}
