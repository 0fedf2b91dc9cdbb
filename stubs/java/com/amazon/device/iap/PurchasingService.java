// Stand-in for Amazon's in-app purchasing SDK (a billing service, not served here). It answers
// unpaid: every product asked about is on sale, a purchase ends failed, and the user owns nothing
// until a test's own addPurchase call. Answers come on the main thread.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.RequestStatus;
import com.amazon.device.iap.model.Responses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final List<Receipt> RECEIPTS = new ArrayList<>();
    private static PurchasingListener listener;

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /** A test's own call: the user owns the SKU from now on. */
    public static synchronized void addPurchase(String sku) {
        RECEIPTS.add(Responses.receipt(sku, "receipt-" + RECEIPTS.size()));
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        final Map<String, Product> products = new HashMap<>();
        for (String sku : skus) {
            products.put(sku, Responses.product(sku));
        }
        HANDLER.post(() -> listener.onProductDataResponse(Responses.productData(id, products)));
        return id;
    }

    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        HANDLER.post(() -> listener.onPurchaseResponse(Responses.purchase(id, RequestStatus.FAILED)));
        return id;
    }

    public static synchronized RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        final List<Receipt> receipts = new ArrayList<>(RECEIPTS);
        HANDLER.post(() -> listener.onPurchaseUpdatesResponse(Responses.purchaseUpdates(id, receipts)));
        return id;
    }

    /** A fulfilled (consumed) receipt is given back. */
    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        for (Receipt receipt : RECEIPTS) {
            if (receipt.getReceiptId().equals(receiptId)) {
                Responses.cancel(receipt);
            }
        }
    }
}
