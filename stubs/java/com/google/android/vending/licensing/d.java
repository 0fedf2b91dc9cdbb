// Stand-in for Google's licence checker (LVL's LicenseChecker, under the name the code gives it).
// Its licence server always refuses: every check answers dontAllow(NOT_LICENSED = 561) on the main
// thread.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class d {
    private static final int NOT_LICENSED = 561;

    public d(Context context, String publicKey) {
    }

    /** Checks the licence (LicenseChecker.checkAccess). */
    public void a(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.dontAllow(NOT_LICENSED));
    }

    /** Ends the checker's connection (LicenseChecker.onDestroy). */
    public void a() {
    }
}
