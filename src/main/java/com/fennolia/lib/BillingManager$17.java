package com.fennolia.lib;

import com.example.promise.Transformer;

final class BillingManager$17 implements Transformer {
    final BillingManager manager;

    BillingManager$17(BillingManager manager) {
        this.manager = manager;
    }

    @Override
    public final Object apply(Object input) {
        int result = (Integer)input;
        if (result != 256) {
            BillingManager.handleUnlicensed(this.manager);
        }
        return input;
    }
}
