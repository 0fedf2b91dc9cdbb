// Stand-in for Amazon's in-app purchasing SDK (a billing service, not served here): a purchase.
package com.amazon.device.iap.model;

public final class Receipt {
    private final String sku;
    private final String receiptId;
    boolean canceled;

    Receipt(String sku, String receiptId) {
        this.sku = sku;
        this.receiptId = receiptId;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public String getSku() {
        return sku;
    }

    public String getReceiptId() {
        return receiptId;
    }
}
