/*
 * Builds the SKU-details request used by isAvailable. It copies the configured SKU ids into the
 * ITEM_ID_LIST bundle entry and asks the service for details of those in-app items under API
 * version 3, returning the raw response bundle.
 */
package com.fennolia.lib.billing;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;

final class ItemIdsRequest implements InAppBilling.ServiceCall<Bundle> {
    final InAppBilling billing;

    ItemIdsRequest(final InAppBilling billing) {
        this.billing = billing;
    }

    @Override
    public Bundle invoke(final com.android.vending.billing.IInAppBillingService service) throws RemoteException {
        final Bundle bundle = new Bundle();
        final ArrayList<String> skuList = new ArrayList<String>(billing.config.skus);
        bundle.putStringArrayList("ITEM_ID_LIST", skuList);
        return service.getSkuDetails(3, billing.packageName, "inapp", bundle);
    }
}
