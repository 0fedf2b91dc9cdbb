package com.fennolia.lib.util;

import android.os.Looper;

/**
 * Argument and thread checks of the billing classes; their work runs on the main thread.
 */
public final class BillingUtils {

    public static void init() {
        checkMainThread();
    }

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    public static void checkThread() {
        checkMainThread();
    }

    public static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("FennoLia must be called on the main thread.");
        }
    }
}
