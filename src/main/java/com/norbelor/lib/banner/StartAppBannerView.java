package com.norbelor.lib.banner;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;

/**
 * Wraps StartApp's Banner so that its results reach BannerView through the same kind of listener
 * as MoPubBannerView's.
 */
class StartAppBannerView extends FrameLayout {

    private StartAppLoadListener listener;

    private final Banner banner;

    StartAppBannerView(Activity activity) {
        super(activity);

        // The listener field is read on each callback, so clearing it with setListener(null)
        // silences results still in flight.
        banner = new Banner(activity, new BannerListener() {
            @Override
            public void onReceiveAd(View view) {
                if (listener != null) {
                    listener.onLoaded();
                }
            }

            @Override
            public void onFailedToReceiveAd(View view) {
                if (listener != null) {
                    listener.onFailed();
                }
            }
        });
        addView(banner, createLayoutParams());

        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    void loadBanner() {
        banner.loadAd();
    }

    void setListener(StartAppLoadListener listener) {
        this.listener = listener;
    }

    private ViewGroup.LayoutParams createLayoutParams() {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        return layoutParams;
    }

    interface StartAppLoadListener {
        void onLoaded();

        void onFailed();
    }
}
