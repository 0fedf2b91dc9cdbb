// Stand-in for Amazon's in-app purchasing SDK (a billing service, not served here): a product on sale.
package com.amazon.device.iap.model;

public final class Product {
    private final String sku;

    Product(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
