package com.fennolia.lib.billing;

import android.os.Bundle;
import android.os.RemoteException;

import vending.billing.iab.aidl.InAppBillingService;

import java.util.ArrayList;

final class AptoideBillingService$8 implements AptoideBillingService.ServiceCall {
    final AptoideBillingService outer;

    AptoideBillingService$8(AptoideBillingService outer) {
        this.outer = outer;
    }

    @Override
    public final Object call(InAppBillingService billingService) throws RemoteException {
        final Bundle querySkus = new Bundle();
        final ArrayList<String> skuList = new ArrayList<String>(this.outer.config.skus);
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        return billingService.getSkuDetails(3, this.outer.packageName, "inapp", querySkus);
    }
}
