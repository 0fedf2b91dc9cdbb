// Stand-in for Amazon's in-app purchasing SDK (a billing service, not served here): builds the
// responses PurchasingService hands its listener.
package com.amazon.device.iap.model;

import java.util.List;
import java.util.Map;

public final class Responses {
    public static ProductDataResponse productData(RequestId id, Map<String, Product> products) {
        return new ProductDataResponse(id, products);
    }

    public static PurchaseResponse purchase(RequestId id, RequestStatus status) {
        return new PurchaseResponse(id, status);
    }

    public static PurchaseUpdatesResponse purchaseUpdates(RequestId id, List<Receipt> receipts) {
        return new PurchaseUpdatesResponse(id, receipts);
    }

    public static Product product(String sku) {
        return new Product(sku);
    }

    public static Receipt receipt(String sku, String receiptId) {
        return new Receipt(sku, receiptId);
    }

    public static void cancel(Receipt receipt) {
        receipt.canceled = true;
    }
}
