/*
 * Wraps a MoPub banner in a frame that only creates the MoPub view on devices at or above Jelly
 * Bean. loadBanner either starts a real MoPub load or, on older devices, reports a failure at
 * once, and both outcomes reach the single listener set by setListener. The listener is read when
 * each callback fires, so setting it to null silences a load already in flight.
 */
package com.norbelor.lib.banner;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

class MoPubBannerView extends FrameLayout {

    /**
     * May be null; every callback checks it before forwarding.
     */
    private MoPubLoadListener listener;

    /**
     * Null on devices below Jelly Bean, and each method checks it before use.
     */
    private final MoPubView moPubView;

    MoPubBannerView(Context context, String moPubAdUnitId) {
        super(context);

        if (isSupported()) {
            moPubView = new MoPubView(getContext());
            moPubView.setAdUnitId(moPubAdUnitId);
            // The MoPub view is centered inside this wrapper and sized to its content.
            addView(moPubView, createLayoutParams());
        } else {
            moPubView = null;
        }

        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    void loadBanner() {
        if (moPubView != null) {
            // Only loaded and failed outcomes are forwarded; click, expand and collapse events are
            // dropped.
            moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {
                @Override
                public void onBannerLoaded(MoPubView moPubView) {
                    if (listener != null) {
                        listener.onLoaded();
                    }
                }

                @Override
                public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
                    if (listener != null) {
                        listener.onFailed(moPubErrorCode);
                    }
                }

                @Override
                public void onBannerClicked(MoPubView moPubView) {

                }

                @Override
                public void onBannerExpanded(MoPubView moPubView) {

                }

                @Override
                public void onBannerCollapsed(MoPubView moPubView) {

                }
            });
            moPubView.loadAd();
        } else {
            // MoPub is unavailable on this API level; report failure so the next network is tried.
            if (listener != null) {
                listener.onFailed(MoPubErrorCode.CANCELLED);
            }
        }
    }

    /**
     * Does nothing on unsupported devices, where no MoPub view was created.
     */
    void destroyBanner() {
        if (moPubView != null) {
            moPubView.destroy();
        }
    }

    void setListener(MoPubLoadListener listener) {
        this.listener = listener;
    }

    private ViewGroup.LayoutParams createLayoutParams() {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        return layoutParams;
    }

    private boolean isSupported() {
        // True on API level 16 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Callbacks for one load attempt: onLoaded on success, onFailed with the MoPub error code
     * otherwise.
     */
    interface MoPubLoadListener {
        void onLoaded();

        void onFailed(MoPubErrorCode errorCode);
    }
}
