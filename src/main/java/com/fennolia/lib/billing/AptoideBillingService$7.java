package com.fennolia.lib.billing;

import android.os.Bundle;

import com.example.promise.Transformer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class AptoideBillingService$7 implements Transformer {
    final AptoideBillingService outer;

    AptoideBillingService$7(AptoideBillingService outer) {
        this.outer = outer;
    }

    @Override
    public final Object apply(Object input) throws JSONException {
        try {
            final Bundle skuDetails = (Bundle) input;
            final int response = skuDetails.getInt("RESPONSE_CODE");
            if (response != 0) {
                throw new Exception("IInAppBillingService response code is not 0, response code = " + response);
            } else {
                final ArrayList<String> purchaseItemsDetailsList = skuDetails.getStringArrayList("DETAILS_LIST");
                final Set<Billing.Sku> skuSet = new HashSet<Billing.Sku>();
                for (String detail : purchaseItemsDetailsList) {
                    final JSONObject itemDetail = new JSONObject(detail);
                    final String sku = itemDetail.getString("productId");
                    final int priceMicros = itemDetail.getInt("price_amount_micros");
                    final String currencyCode = itemDetail.getString("price_currency_code");
                    if (this.outer.config.skus.contains(sku)) {
                        skuSet.add(new Billing.Sku(sku, priceMicros, currencyCode));
                    }
                }
                return skuSet;
            }
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
