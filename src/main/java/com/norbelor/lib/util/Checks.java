package com.norbelor.lib.util;

import android.os.Looper;

/**
 * Argument and thread checks for the library's entry points.
 */
public final class Checks {

    public static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("NorbeLor must be called on the main thread.");
        }
    }

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
