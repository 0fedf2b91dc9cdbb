package com.fennolia.lib;

import com.example.promise.Deferred;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.d;

final class BillingManager$18 implements LicenseCheckerCallback {
    final BillingManager manager;
    final d licenseManager;
    final Deferred deferred;

    BillingManager$18(BillingManager manager, d licenseManager, Deferred deferred) {
        this.manager = manager;
        this.licenseManager = licenseManager;
        this.deferred = deferred;
    }

    @Override
    public final void allow(int reason) {
        this.manager.logger.debug("LicenseCheckerCallback.allow, reason = " + reason);
        this.licenseManager.a();
        this.deferred.setResult(Integer.valueOf(256));
    }

    @Override
    public final void dontAllow(int reason) {
        this.manager.logger.debug("LicenseCheckerCallback.dontAllow, reason = " + reason);
        this.licenseManager.a();
        Deferred deferred;
        if (reason == 291) {
            deferred = this.deferred;
            deferred.setResult(Integer.valueOf(256));
        } else {
            deferred = this.deferred;
            deferred.setResult(Integer.valueOf(561));
        }
    }

    @Override
    public final void applicationError(int errorCode) {
        this.manager.logger.debug("LicenseCheckerCallback.applicationError, errorCode = " + errorCode);
        this.licenseManager.a();
        this.deferred.setResult(Integer.valueOf(561));
    }
}
