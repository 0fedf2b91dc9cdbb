/*
 * Shows one banner ad, picked by trying a list of ad networks in order until one fills the slot.
 * setAds stores the placement config and network list, and start builds one hidden child view per
 * network and begins the chain at index 0. Each network's listener either makes its view visible,
 * which ends the chain, or calls loadNetwork with the next index on failure. stop and setAds tear
 * the children down, and a registered connectivity receiver rebuilds them and restarts the chain
 * whenever connectivity changes while running. release must be called when the view is discarded,
 * to drop the receiver the constructor registers.
 */
package com.norbelor.lib.banner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.mopub.mobileads.MoPubErrorCode;
import com.norbelor.lib.BuyProBannerPresenter;
import com.norbelor.lib.PlacementConfig;
import com.norbelor.lib.util.DebugLogger;

import java.util.ArrayList;
import java.util.List;

public class BannerView extends FrameLayout {

    /**
     * Child views exist only between createViews and destroyViews; they are null otherwise, so
     * loadNetwork must only run after createViews.
     */
    private AdView admobView;
    private MoPubBannerView mopubView;
    private StartAppBannerView startAppView;
    /**
     * Holds the buy-pro banner created by the presenter; it is a plain container because that
     * banner view is built on demand.
     */
    private ViewGroup buyProContainer;
    private com.facebook.ads.AdView facebookView;
    private final BuyProBannerPresenter buyProPresenter;
    /**
     * When true, setAds moves the buypro entry to the front of the network list.
     */
    private final boolean buyProFirst;

    private PlacementConfig config;
    /**
     * A private copy of the caller's list, so reordering for buypro never changes the caller's
     * list.
     */
    private List<String> adNetworks;
    private final Activity activity;
    private final DebugLogger logger;

    /**
     * Guards start and stop so repeated calls do nothing, and tells setAds and the connectivity
     * receiver whether to rebuild and reload.
     */
    private boolean running;

    public BannerView(Activity activity, BuyProBannerPresenter buyProPresenter, boolean buyProFirst) {
        super(activity);

        this.activity = activity;
        this.logger = new DebugLogger("NorbeLor Banner", activity);
        this.buyProPresenter = buyProPresenter;
        this.buyProFirst = buyProFirst;

        // The frame wraps its content, so it takes the size of whichever child becomes visible;
        // hidden children are GONE and take no space.
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Registered here and only unregistered in release, so the receiver lives as long as the
        // view unless release is called.
        registerConnectivityReceiver();
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        // Without a config and list, start only marks the view as running; the first later setAds
        // call then does the create and load.
        if (config != null && adNetworks != null) {
            createViews();
            loadNetwork(0);
        }
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        destroyViews();
    }

    public void setAds(PlacementConfig placementConfig, List<String> adNetworks) {
        config = placementConfig;
        this.adNetworks = new ArrayList<>(adNetworks);
        // Only the first buypro entry is moved, e.g. ["admob","buypro","mopub"] becomes
        // ["buypro","admob","mopub"]; a list with no buypro is left as given.
        if (buyProFirst && this.adNetworks.contains("buypro")) {
            this.adNetworks.remove("buypro");
            this.adNetworks.add(0, "buypro");
        }

        // Calling setAds() again while running replaces the views with a fresh set.
        if (running) {
            destroyViews();
            createViews();
            loadNetwork(0);
        }
    }

    /**
     * Tears down the child views and unregisters the receiver but does not clear running.
     */
    public void release() {
        destroyViews();
        unregisterConnectivityReceiver();
    }

    /**
     * Children are added in a fixed order, all GONE; only the one whose load succeeds is made
     * VISIBLE, so at most one shows per chain.
     */
    private void createViews() {
        admobView = new AdView(getContext());
        admobView.setAdSize(AdSize.BANNER);
        admobView.setAdUnitId(config.getAdMobPlacementId());
        admobView.setVisibility(GONE);
        addView(admobView, createLayoutParams());

        mopubView = new MoPubBannerView(getContext(), config.getMoPubPlacementId());
        mopubView.setVisibility(GONE);
        addView(mopubView, createLayoutParams());

        startAppView = new StartAppBannerView(activity);
        startAppView.setVisibility(GONE);
        addView(startAppView, createLayoutParams());

        buyProContainer = new FrameLayout(getContext());
        buyProContainer.setVisibility(GONE);
        addView(buyProContainer, createLayoutParams());

        facebookView = new com.facebook.ads.AdView(getContext(), config.getFacebookPlacementId(), com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        facebookView.setVisibility(GONE);
        addView(facebookView, createLayoutParams());
    }

    /**
     * Each listener is cleared before removal so a late callback from a discarded view cannot
     * advance the chain or show itself; MoPub and Facebook views also get their own destroy calls.
     */
    private void destroyViews() {
        if (admobView != null) {
            admobView.setAdListener(null);
            removeView(admobView);
            admobView = null;
        }

        if (mopubView != null) {
            mopubView.setListener(null);
            removeView(mopubView);
            mopubView.destroyBanner();
            mopubView = null;
        }

        if (startAppView != null) {
            startAppView.setListener(null);
            removeView(startAppView);
            startAppView = null;
        }

        if (buyProContainer != null) {
            removeView(buyProContainer);
            buyProContainer = null;
        }

        if (facebookView != null) {
            facebookView.setAdListener(null);
            removeView(facebookView);
            facebookView.destroy();
            facebookView = null;
        }
    }

    // Tries the networks in list order; a failure moves on to the next one.
    private void loadNetwork(final int index) {
        // The chain ends quietly once the index passes the list, e.g. with ["admob","mopub"] both
        // failing the calls go 0, 1, 2 and the banner stays empty.
        logger.log("Load ad, index = " + index);
        if (index >= adNetworks.size()) {
            return;
        }

        String network = adNetworks.get(index);

        if (network.equals("admob")) {
            // The listener clears itself on either outcome so each load attempt reacts at most
            // once.
            admobView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    logger.log("AdMob onAdLoaded");
                    admobView.setAdListener(null);
                    admobView.setVisibility(VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    logger.log("AdMob onAdFailedToLoad " + errorCode);
                    admobView.setAdListener(null);
                    loadNetwork(index + 1);
                }
            });

            logger.log("AdMob load ad");
            // For family placements the request carries the designed-for-families extra and is
            // tagged for child-directed treatment; otherwise a default request is used.
            if (config.getAdMobDesignedForFamilies()) {
                Bundle extras = new Bundle();
                extras.putBoolean("is_designed_for_families", true);
                AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).
                        tagForChildDirectedTreatment(true).build();
                admobView.loadAd(adRequest);
            } else {
                admobView.loadAd(new AdRequest.Builder().build());
            }
        } else if (network.equals("mopub")) {
            mopubView.setListener(new MoPubBannerView.MoPubLoadListener() {
                @Override
                public void onLoaded() {
                    logger.log("MoPub onAdLoaded");
                    mopubView.setListener(null);
                    mopubView.setVisibility(VISIBLE);
                }

                @Override
                public void onFailed(MoPubErrorCode errorCode) {
                    logger.log("MoPub onAdFailedToLoad " + errorCode);
                    mopubView.setListener(null);
                    loadNetwork(index + 1);
                }
            });

            logger.log("MoPub load ad");
            mopubView.loadBanner();
        } else if (network.equals("startapp")) {
            startAppView.setListener(new StartAppBannerView.StartAppLoadListener() {
                @Override
                public void onLoaded() {
                    logger.log("StartApp onAdLoaded");
                    startAppView.setListener(null);
                    startAppView.setVisibility(VISIBLE);
                }

                @Override
                public void onFailed() {
                    logger.log("StartApp onAdFailedToLoad");
                    startAppView.setListener(null);
                    loadNetwork(index + 1);
                }
            });

            logger.log("StartApp load ad");
            startAppView.loadBanner();
        } else if (network.equals("buypro")) {
            logger.log("Try to show buy pro banner.");
            // A missing presenter or a refusal counts as a failure and moves on at once, without
            // waiting for a callback.
            if (buyProPresenter == null || !buyProPresenter.canShowBanner()) {
                logger.log("Show buy pro banner is not allowed.");
                loadNetwork(index + 1);
                return;
            }

            logger.log("Show buy pro banner is allowed.");
            // Once allowed, the buy-pro banner is shown at once and the chain stops here, so
            // networks after it in the list are never tried.
            View buyProBannerView = buyProPresenter.createBannerView(buyProContainer);
            buyProBannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buyProPresenter.onBannerClick(activity);
                }
            });
            buyProContainer.addView(buyProBannerView);
            buyProContainer.setVisibility(VISIBLE);
        } else if (network.equals("facebook")) {
            // Only onError and onAdLoaded matter to the chain; clicks and impressions are ignored.
            facebookView.setAdListener(new com.facebook.ads.AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    logger.log("Facebook onError " + adError.getErrorMessage());
                    facebookView.setAdListener(null);
                    loadNetwork(index + 1);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    logger.log("Facebook onAdLoaded");
                    facebookView.setAdListener(null);
                    facebookView.setVisibility(VISIBLE);
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });

            logger.log("Facebook load ad");
            facebookView.loadAd();
        } else {
            // An unknown network name is skipped by moving straight to the next index.
            loadNetwork(index + 1);
        }
    }

    /**
     * Each child gets its own params, centered horizontally inside this frame.
     */
    private ViewGroup.LayoutParams createLayoutParams() {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        return layoutParams;
    }

    // Restarts the network chain when connectivity changes.
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts before setAds, or after stop, are ignored.
            if (!running || config == null || adNetworks == null) {
                return;
            }
            // Restarts from the first network on fresh views, so an ad that is already visible
            // is not shown beside the new one.
            destroyViews();
            createViews();
            loadNetwork(0);
        }
    };

    private void registerConnectivityReceiver() {
        // Listens for the platform's connectivity-change broadcast on the view's context.
        getContext().registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    private void unregisterConnectivityReceiver() {
        getContext().unregisterReceiver(connectivityReceiver);
    }
}
