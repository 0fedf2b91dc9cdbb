package com.fennolia.lib.util;

import android.util.Log;

/**
 * Reports errors the library recovers from.
 */
public final class ErrorReporter {

    public static void report(Throwable t) {
        Log.e("FennoLia", "Reported error", t);
    }
}
