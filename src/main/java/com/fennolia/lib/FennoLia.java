package com.fennolia.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fennolia.lib.util.BillingUtils;

/**
 * The library's entry point: whether the user is pro, the pro offer, and the store and licence
 * checks. Call it on the main thread, after init.
 */
public final class FennoLia {

    private static BillingManager manager;

    /**
     * Creates the billing manager once; its checks run again when connectivity changes and every
     * hour.
     */
    public static void init(Context context) {
        BillingUtils.checkMainThread();
        if (manager != null) {
            return;
        }
        manager = new BillingManager(context);
        context.getApplicationContext().registerReceiver(manager.checkReceiver,
                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        manager.handler.post(manager.periodicCheck);
    }

    public static boolean isPro() {
        return manager != null && manager.pro;
    }

    /** Whether a store can sell pro to this user now. */
    public static boolean isProAvailable() {
        return manager != null && manager.proAvailable;
    }

    public static void addEventListener(EventListener listener) {
        manager.proListeners.add(listener);
    }

    public static void removeEventListener(EventListener listener) {
        manager.proListeners.remove(listener);
    }

    /** The demo build checks its licence; the free build asks the stores what the user owns. */
    public static void check(Activity activity) {
        if (manager.isDemoPackage()) {
            manager.checkLicense(activity);
        } else {
            manager.checkFreeBuild();
        }
    }

    /** Opens the store chooser, or says that pro can't be bought now. */
    public static void buyPro(Activity activity) {
        if (manager.proAvailable && !manager.selectableBillings.isEmpty()) {
            manager.showBillingSelection(activity);
        } else {
            manager.showOptionUnavailable(activity);
        }
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return manager.handleActivityResult(requestCode, resultCode, data);
    }

    public static boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return manager.handlePermissionsResult(requestCode, permissions, grantResults);
    }
}
