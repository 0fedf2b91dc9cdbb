package com.fennolia.lib;

import android.app.Activity;

import com.example.promise.Callback;

final class BillingManager$16 implements Callback {
    final BillingManager manager;
    final Activity activity;

    BillingManager$16(BillingManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public final void onFailure(Exception ex) {
        this.manager.logger.error(ex);
        this.manager.logger.debug("The app is a pro build due to an exception when checking pro status.");
        this.manager.setPro(true);
        this.manager.setProAvailable(false);
    }

    @Override
    public final void onSuccess(Object value) {
        int result = (Integer)value;
        if (result == 256) {
            this.manager.logger.debug("The app is a licensed pro build.");
            this.manager.setPro(true);
            this.manager.setProAvailable(false);
        } else {
            this.manager.logger.warn("The app is not a licensed pro build.");
            this.manager.setPro(false);
            this.manager.setProAvailable(false);
            this.manager.showDemoDialog(this.activity);
        }
    }
}
