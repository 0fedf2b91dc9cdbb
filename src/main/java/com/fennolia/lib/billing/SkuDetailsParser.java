/*
 * Turns the SKU-details response bundle into Sku objects for isAvailable. A nonzero RESPONSE_CODE
 * throws and fails the promise. Otherwise each DETAILS_LIST entry is parsed as JSON and kept only
 * if its productId is in config.skus.
 */
package com.fennolia.lib.billing;

import android.os.Bundle;

import com.example.promise.Transformer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

final class SkuDetailsParser implements Transformer<Bundle, Set<Billing.Sku>> {
    final InAppBilling billing;

    SkuDetailsParser(final InAppBilling billing) {
        this.billing = billing;
    }

    @Override
    @SneakyThrows
    public Set<Billing.Sku> apply(final Bundle bundle) throws JSONException {
        final int response = bundle.getInt("RESPONSE_CODE");
        if (response != 0) {
            throw new Exception("IInAppBillingService response code is not 0, response code = " + response);
        }
        final ArrayList<String> skuDetailsList = bundle.getStringArrayList("DETAILS_LIST");
        final Set<Billing.Sku> skus = new HashSet<Billing.Sku>();
        // A malformed entry aborts the whole parse with JSONException rather than being skipped.
        for (final String skuDetails : skuDetailsList) {
            final JSONObject obj = new JSONObject(skuDetails);
            final String productId = obj.getString("productId");
            // price_amount_micros is the price times one million, so a price of 0.99 arrives as
            // 990000.
            final int priceMicros = obj.getInt("price_amount_micros");
            final String currency = obj.getString("price_currency_code");
            if (billing.config.skus.contains(productId)) {
                final Billing.Sku sku = new Billing.Sku(productId, priceMicros, currency);
                skus.add(sku);
            }
        }
        return skus;
    }
}
