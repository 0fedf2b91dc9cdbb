// Stand-in for Facebook Audience Network (ad service, not served here): a plain banner with the
// word "Ad". A placement id loads; none (empty or "-1") fails. Results come on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
    private final String placementId;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
        setMinimumHeight(adSize.height);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        final boolean filled = placementId != null && !placementId.isEmpty() && !placementId.equals("-1");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null || destroyed) {
                    return;
                }
                if (filled) {
                    adListener.onAdLoaded(AdView.this);
                } else {
                    adListener.onError(AdView.this, new AdError("No fill"));
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
