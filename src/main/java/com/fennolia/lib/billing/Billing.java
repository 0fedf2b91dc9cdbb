package com.fennolia.lib.billing;

import android.app.Activity;
import android.content.Intent;

import com.example.promise.Promise;

import java.util.Set;

/**
 * A store that sells pro.
 */
public interface Billing {

    Promise<PurchaseResult> purchase(Activity activity, Sku sku);

    String getName();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    boolean onRequestPermissionsResult(int requestCode, int[] grantResults);

    /** The SKUs the store offers, known once isAvailable has answered. */
    Set<Sku> getSkus();

    /** The ids of the SKUs the user owns. */
    Promise<Set<String>> getPurchasedSkus();

    Promise<Boolean> isAvailable();

    /** Gives back what the user owns (the consume action). */
    void dispose();

    final class Sku {
        public final String id;
        public final int priceMicros;
        public final String priceCurrencyCode;

        public Sku(String id, int priceMicros, String priceCurrencyCode) {
            this.id = id;
            this.priceMicros = priceMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Sku && ((Sku) o).id.equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return id + " " + priceMicros + " " + priceCurrencyCode;
        }
    }

    final class PurchaseResult {
        public final Sku sku;
        public final boolean success;

        public PurchaseResult(Sku sku, boolean success) {
            this.sku = sku;
            this.success = success;
        }

        @Override
        public String toString() {
            return sku + (success ? " purchased" : " not purchased");
        }
    }
}
