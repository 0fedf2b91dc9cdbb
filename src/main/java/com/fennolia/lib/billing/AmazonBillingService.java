/*
 * Implements the Billing interface on top of the Amazon in-app purchasing API, whose answers
 * arrive asynchronously on one registered listener. Each request method (product data, purchase,
 * purchase updates) stores a Deferred in a HashMap keyed by the RequestId the service returns. The
 * listener later removes that entry and settles the Deferred; responses whose id has no entry are
 * dropped. The maps are shared between the request methods and the listener. getSkus only has
 * content after an isAvailable call has completed, because isAvailable is what fills the
 * available-product set.
 */
package com.fennolia.lib.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.example.promise.Callback;
import com.example.promise.Deferred;
import com.example.promise.Promise;
import com.example.promise.Promises;
import com.example.promise.Transformer;
import com.fennolia.lib.config.ProductConfig;
import com.fennolia.lib.util.BillingUtils;
import com.fennolia.lib.util.ByteStrings;
import com.fennolia.lib.util.Executors2;
import com.fennolia.lib.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AmazonBillingService implements Billing {
    /**
     * Receives every PurchasingService response. It is a field initializer, so it already exists
     * when the constructor body registers it.
     */
    private final PurchasingListener listener = new PurchasingListener() {

        @Override
        public void onProductDataResponse(final ProductDataResponse response) {
            final RequestId requestId = response.getRequestId();

            if (!productDataCallbacks.containsKey(requestId)) {
                return;
            }
            // Removing the entry means a second response with the same id finds nothing and is
            // ignored.
            Deferred<Set<Sku>> deferred = productDataCallbacks.remove(requestId);

            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    Set<Sku> skuSet = new HashSet<Sku>();
                    final Map<String, Product> productData = response.getProductData();
                    // Map keys are not used; the sku comes from each Product, and only skus listed
                    // in the config are kept.
                    for (String key : productData.keySet()) {
                        Product product = productData.get(key);
                        String productId = product.getSku();

                        if (config.skus.contains(productId)) {
                            // Product data here carries no price, so every Sku is built with price
                            // 0 and an empty currency.
                            skuSet.add(new Sku(product.getSku(), 0, ""));
                        }
                    }
                    deferred.setResult(skuSet);
                    break;
                default:
                    // Any status other than SUCCESSFUL rejects the promise, with the status in the
                    // message.
                    deferred.setException(new Exception("Returned status is " + response.getRequestStatus()));
                    break;
            }
        }

        @Override
        public void onPurchaseResponse(final PurchaseResponse response) {
            final RequestId requestId = response.getRequestId();

            if (!purchaseCallbacks.containsKey(requestId)) {
                return;
            }

            // purchase() always puts the same id into both maps, so a known response is found in
            // both.
            if (!purchaseProducts.containsKey(requestId)) {
                return;
            }

            Deferred<PurchaseResult> deferred = purchaseCallbacks.remove(requestId);
            Sku sku = purchaseProducts.remove(requestId);

            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    // A purchase that does not succeed still resolves the promise rather than
                    // rejecting it; only the flag in PurchaseResult differs.
                    deferred.setResult(new PurchaseResult(sku, true));
                    break;
                default:
                    deferred.setResult(new PurchaseResult(sku, false));
                    break;
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
            final RequestId requestId = response.getRequestId();

            if (!purchaseUpdatesCallbacks.containsKey(requestId)) {
                return;
            }

            Deferred<List<Receipt>> deferred = purchaseUpdatesCallbacks.remove(requestId);
            // The receipt list accumulated so far is kept under the same id as the Deferred.
            List<Receipt> receipts = purchaseUpdatesReceipts.remove(requestId);

            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    receipts.addAll(response.getReceipts());

                    // Paging: another request is issued and the same Deferred and growing list are
                    // moved under the new id, so the caller's promise resolves once, with all
                    // pages joined. For example, pages of 3 and then 2 receipts resolve with one
                    // list of 5.
                    if (response.hasMore()) {
                        RequestId newRequestId = PurchasingService.getPurchaseUpdates(true);
                        purchaseUpdatesCallbacks.put(newRequestId, deferred);
                        purchaseUpdatesReceipts.put(newRequestId, receipts);
                    } else {
                        deferred.setResult(receipts);
                    }
                    break;
                default:
                    deferred.setException(new Exception("Returned status is " + response.getRequestStatus()));
                    break;
            }
        }

        @Override
        public void onUserDataResponse(UserDataResponse response) {
            // don't care
        }
    };

    /**
     * Paired with purchaseProducts: both maps hold the same RequestId keys, added together in
     * purchase() and removed together by the listener.
     */
    private final Map<RequestId, Deferred<PurchaseResult>> purchaseCallbacks;

    private final Map<RequestId, Sku> purchaseProducts;

    private final Map<RequestId, Deferred<Set<Sku>>> productDataCallbacks;

    /**
     * Paired with purchaseUpdatesReceipts under the same keys; an entry may be re-keyed several
     * times while pages arrive.
     */
    private final Map<RequestId, Deferred<List<Receipt>>> purchaseUpdatesCallbacks;

    private final Map<RequestId, List<Receipt>> purchaseUpdatesReceipts;

    /**
     * The set getSkus returns as is. isAvailable replaces its contents in place.
     */
    private final Set<Sku> availableProducts;

    private final ProductConfig config;

    private final Logger logger;

    public AmazonBillingService(Context context, ProductConfig config) {
        // All later requests report through this listener; this class does no activity-result
        // handling.
        PurchasingService.registerListener(context, listener);

        this.logger = new Logger("AmazonBilling", context);
        this.config = BillingUtils.checkNotNull(config);

        this.availableProducts = new HashSet<Sku>();
        this.purchaseUpdatesCallbacks = new HashMap<RequestId, Deferred<List<Receipt>>>();
        this.purchaseUpdatesReceipts = new HashMap<RequestId, List<Receipt>>();
        this.productDataCallbacks = new HashMap<RequestId, Deferred<Set<Sku>>>();
        this.purchaseCallbacks = new HashMap<RequestId, Deferred<PurchaseResult>>();
        this.purchaseProducts = new HashMap<RequestId, Sku>();
    }

    /**
     * Detects the appstore by loading a class from its client package. Any Throwable during
     * loading, not only ClassNotFoundException, counts as not installed.
     */
    public static boolean isAppstoreInstalled() {
        try {
            AmazonBillingService.class.getClassLoader().loadClass("com.amazon.android.Kiwi");
            return true;
        } catch (Throwable ignored) { }

        return false;
    }

    /**
     * Starts the first page of a purchase-updates query with an empty accumulator; the listener
     * completes the promise after the last page.
     */
    private Promise<List<Receipt>> queryPurchases() {
        final RequestId requestId = PurchasingService.getPurchaseUpdates(true);
        final Deferred<List<Receipt>> deferred = new Deferred<List<Receipt>>();

        purchaseUpdatesCallbacks.put(requestId, deferred);
        purchaseUpdatesReceipts.put(requestId, new ArrayList<Receipt>());
        return deferred.promise;
    }

    @Override
    public Promise<PurchaseResult> purchase(final Activity activity, final Sku sku) {
        BillingUtils.checkThread();
        // The Sku is stored next to the Deferred so the listener can report which product the
        // result belongs to.
        final RequestId requestId = PurchasingService.purchase(sku.id);
        final Deferred<PurchaseResult> deferred = new Deferred<PurchaseResult>();

        purchaseCallbacks.put(requestId, deferred);
        purchaseProducts.put(requestId, sku);
        return deferred.promise;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        BillingUtils.checkThread();
        return false;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {
        BillingUtils.checkThread();
        return false;
    }

    @Override
    public Set<Sku> getSkus() {
        // Empty until an isAvailable call succeeds.
        return availableProducts;
    }

    @Override
    public Promise<Set<String>> getPurchasedSkus() {
        BillingUtils.checkThread();

        // Check whether the app is installed from the Amazon AppStore.
        if (!isAppstoreInstalled()) {
            logger.warn("The apk is not installed from Amazon Appstore.");
            return Promises.immediateSuccess(Collections.<String>emptySet());
        }

        // Canceled receipts and skus outside the config are dropped. Repeated receipts for one sku
        // collapse into one entry of the set.
        return queryPurchases().transform(new Transformer<List<Receipt>, Set<String>>() {
            @Override
            public Set<String> apply(List<Receipt> receipts) {
                Set<String> skus = new HashSet<String>();
                for(Receipt receipt : receipts) {
                    if (!receipt.isCanceled() && config.skus.contains(receipt.getSku())) {
                        skus.add(receipt.getSku());
                    }
                }
                return skus;
            }
        });
    }

    @Override
    public Promise<Boolean> isAvailable() {
        BillingUtils.checkThread();

        // Check whether the app is installed from the Amazon AppStore.
        if (!isAppstoreInstalled()) {
            logger.debug("The apk is not installed from Amazon Appstore.");
            return Promises.immediateSuccess(false);
        }

        // Asks for all configured skus at once. The promise becomes true if at least one of them
        // comes back. For example, with 3 configured and 2 returned, the set holds 2 and the
        // result is true.
        final RequestId requestId = PurchasingService.getProductData(config.skus);
        final Deferred<Set<Sku>> deferred = new Deferred<Set<Sku>>();

        productDataCallbacks.put(requestId, deferred);

        return deferred.promise.transform(new Transformer<Set<Sku>, Boolean>() {
            @Override
            public Boolean apply(Set<Sku> skuSet) {
                availableProducts.clear();
                availableProducts.addAll(skuSet);
                logger.debug("Available sku: " + skuSet);
                return !skuSet.isEmpty();
            }
        });
    }

    @Override
    public void dispose() {
        BillingUtils.checkThread();
        // Re-reads every receipt and reports each non-canceled, configured one as fulfilled. Query
        // failures are ignored, and the callback runs on the default executor.
        queryPurchases().addCallback(new Callback<List<Receipt>>() {
            @Override
            public void onFailure(Exception ex) { }

            @Override
            public void onSuccess(List<Receipt> receipts) {
                for (Receipt receipt : receipts) {
                    if (!receipt.isCanceled() && config.skus.contains(receipt.getSku())) {
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    }
                }
            }
        }, Executors2.defaultExecutor());
    }

    public static final String name = ByteStrings.decode(new byte[] {});
}
