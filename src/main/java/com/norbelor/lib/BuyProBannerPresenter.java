/*
 * Host hooks that decide on the promo banner, build its view and handle its clicks.
 */
package com.norbelor.lib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public interface BuyProBannerPresenter {
    boolean canShowBanner();
    View createBannerView(ViewGroup container);
    void onBannerClick(Activity activity);
}
