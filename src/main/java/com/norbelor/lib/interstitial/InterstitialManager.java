/*
 * Builds one interstitial wrapper per known network name and shows the first one whose ad is
 * ready. Activity resume and pause calls are forwarded to each wrapper, and a resume that comes
 * before setAds is remembered and replayed to the new wrappers. started marks that setAds has run,
 * after which no activity is stored.
 */
package com.norbelor.lib.interstitial;

import android.app.Activity;
import android.content.Context;

import com.norbelor.lib.InterstitialCallback;
import com.norbelor.lib.PlacementConfig;
import com.norbelor.lib.util.DebugLogger;

import java.util.ArrayList;
import java.util.List;

public class InterstitialManager {

    /**
     * Wrappers are kept in the order of the network list passed to setAds, which is the order show
     * tries them in.
     */
    private final List<InterstitialWrapper> wrappers = new ArrayList<>();
    private final Context context;
    private final DebugLogger logger;

    private boolean started;
    /**
     * Only set before setAds has run: the last resumed activity not yet paused, replayed once by
     * setAds.
     */
    private Activity activity;

    public InterstitialManager(Context context) {
        this.context = context;
        this.logger = new DebugLogger("NorbeLor Interstitial", context);
    }

    /**
     * Each call appends new wrappers to those already held; names other than admob, mopub,
     * startapp and facebook add nothing.
     */
    public void setAds(PlacementConfig config, List<String> adNetworks) {
        for (String network : adNetworks) {
            if (network.equals("admob")) {
                wrappers.add(new AdMobInterstitialWrapper(config, context));
            }
            if (network.equals("mopub")) {
                wrappers.add(new MoPubInterstitialWrapper(config, context));
            }
            if (network.equals("startapp")) {
                wrappers.add(new StartAppInterstitialWrapper(context));
            }
            if (network.equals("facebook")) {
                wrappers.add(new FacebookInterstitialWrapper(config, context));
            }
        }
        // Replay a resume that happened before the ads were configured.
        if (activity != null) {
            for (InterstitialWrapper wrapper : wrappers) {
                wrapper.onResume(activity);
            }
        }
        // Cleared after the replay so the manager keeps no reference to the activity once started.
        activity = null;
        started = true;
    }

    /** Shows the first wrapper whose ad has loaded; false when none has. */
    public boolean show(Activity activity, InterstitialCallback callback) {
        // With wrappers for ["mopub","admob"], mopub wins only if its ad is ready; otherwise admob
        // is checked, and false is returned when neither is loaded.
        for (InterstitialWrapper wrapper : wrappers) {
            if (wrapper.isLoaded()) {
                wrapper.show(activity);
                return true;
            }
        }
        return false;
    }

    public void onResume(Activity activity) {
        // Before setAds there are no wrappers, so remembering the activity is what lets MoPub
        // still get a resume later.
        if (!started) {
            this.activity = activity;
        }
        for (InterstitialWrapper wrapper : wrappers) {
            wrapper.onResume(activity);
        }
    }

    public void onPause(Activity activity) {
        // A paused Activity is no longer replayed by setAds().
        if (!started) {
            this.activity = null;
        }
        for (InterstitialWrapper wrapper : wrappers) {
            wrapper.onPause(activity);
        }
    }
}
