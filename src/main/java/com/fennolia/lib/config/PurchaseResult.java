package com.fennolia.lib.config;

/**
 * The products sold by SMS through Fortumo, each with its payment service.
 */
public final class PurchaseResult {
    public final SmsProduct[] products;

    public PurchaseResult() {
        this(new SmsProduct[0]);
    }

    public PurchaseResult(SmsProduct[] products) {
        this.products = products;
    }

    public static final class SmsProduct {
        public final String productName;
        public final String serviceId;
        public final String inAppSecret;

        public SmsProduct(String productName, String serviceId, String inAppSecret) {
            this.productName = productName;
            this.serviceId = serviceId;
            this.inAppSecret = inAppSecret;
        }
    }
}
