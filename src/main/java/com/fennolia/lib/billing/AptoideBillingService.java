/*
 * Implements Billing against the Aptoide store's in-app billing service, reached through an AIDL
 * binder. Each query goes through callService: it binds to the store's service, runs one remote
 * call on a background pool, unbinds, and settles a promise with the outcome. A purchase gets a
 * buy intent, launches it from the caller's Activity and completes only when the host forwards the
 * matching result to onActivityResult. At most one purchase is tracked at a time, through
 * pendingPurchase and pendingProduct. isAvailable fills the product set that getSkus returns.
 */
package com.fennolia.lib.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import vending.billing.iab.aidl.InAppBillingService;

import com.example.promise.Callback;
import com.example.promise.Chainer;
import com.example.promise.Deferred;
import com.example.promise.Promise;
import com.example.promise.Promises;
import com.example.promise.ThreadPools;
import com.example.promise.Transformer;
import com.fennolia.lib.config.ProductConfig;
import com.fennolia.lib.util.BillingUtils;
import com.fennolia.lib.util.ByteStrings;
import com.fennolia.lib.util.ErrorReporter;
import com.fennolia.lib.util.Executors2;
import com.fennolia.lib.util.Logger;
import com.fennolia.lib.util.PackageChecker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public final class AptoideBillingService implements Billing {

    public static final String name = ByteStrings.decode(new byte[] {});

    private final Context context;

    private final Logger logger;

    /**
     * Returned by getSkus as is; isAvailable replaces its contents on success.
     */
    private final Set<Sku> availableProducts;

    final ProductConfig config;

    /**
     * Sent with every remote call to identify the calling app.
     */
    final String packageName;

    /**
     * Both are set together after a buy intent launches and cleared together in onActivityResult;
     * a non-null pendingPurchase blocks new purchases.
     */
    private Deferred<PurchaseResult> pendingPurchase;
    private Sku pendingProduct;

    public AptoideBillingService(Context context, ProductConfig config) {
        BillingUtils.checkThread();

        this.context = BillingUtils.checkNotNull(context);
        this.logger = new Logger("AptoideBilling", context);
        this.packageName = BillingUtils.checkNotNull(context.getPackageName());
        this.config = BillingUtils.checkNotNull(config);

        this.availableProducts = new HashSet<Sku>();
    }

    /**
     * One operation on the bound service. A RemoteException it throws becomes the failure of the
     * promise returned by callService.
     */
    interface ServiceCall<R> {
        R call(InAppBillingService billingService) throws RemoteException;
    }

    /**
     * Every call binds and unbinds on its own; no connection is kept between calls.
     */
    private <R> Promise<R> callService(final ServiceCall<R> serviceCall) {
        final Deferred<R> deferred = new Deferred<R>();

        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder serviceBinder) {
                // Captures this anonymous connection so the worker callbacks can unbind it.
                final ServiceConnection connection = this;

                // Binder calls block, so the remote call runs on the cached pool instead of the
                // thread that delivered onServiceConnected.
                Promises.submit(new Callable<R>() {
                    @Override
                    public R call() throws RemoteException {
                        return serviceCall.call(InAppBillingService.Stub.asInterface(serviceBinder));
                    }
                }, ThreadPools.getCachedPool()).addCallback(new Callback<R>() {
                    @Override
                    public void onFailure(Exception ex) {
                        // Unbinding comes before settling on both paths, so the binding is
                        // released whether the call returned or threw.
                        context.unbindService(connection);
                        deferred.setException(ex);
                    }

                    @Override
                    public void onSuccess(R result) {
                        context.unbindService(connection);
                        deferred.setResult(result);
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) { }
        };

        Intent serviceIntent = new Intent("cm.aptoide.pt.iab.action.BIND");
        // Setting the package makes the action intent explicit, which bindService requires on
        // newer Android versions, and limits it to the store app.
        serviceIntent.setPackage("cm.aptoide.pt");

        try {
            // A false return and an exception thrown by bindService, such as a SecurityException,
            // both reject the promise.
            if(!context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
                context.unbindService(connection);
                deferred.setException(new Exception("Couldn't bind to the service."));
            }
        } catch (Exception ex) {
            deferred.setException(ex);
        }

        return deferred.promise;
    }

    @Override
    public Promise<PurchaseResult> purchase(final Activity activity, final Sku sku) {
        BillingUtils.checkThread();

        // A second purchase while one is pending fails at once instead of replacing the first.
        if (pendingPurchase != null) {
            return Promises.immediateFailure(new Exception("Previous purchase is not finished."));
        }

        return callService(new ServiceCall<Bundle>() {
            @Override
            public Bundle call(InAppBillingService billingService) throws RemoteException {
                // Arguments are API version 3, the package, the sku, the one-time in-app item type
                // and the payload argument.
                return billingService.getBuyIntent(3, packageName, sku.id, "inapp", "");
            }
        }).then(new Chainer<Bundle, PurchaseResult>() {
            private Promise<PurchaseResult> startPurchase(Bundle buyIntentBundle) {
                try {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // Request code 101 must match the check in onActivityResult, or the result is
                    // never matched to this purchase.
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                            101, new Intent(), 0, 0, 0);
                    // The pending state is set only after the launch succeeds. A missing
                    // BUY_INTENT or a launch error is reported and resolves as an unsuccessful
                    // purchase, not a failed promise.
                    pendingPurchase = new Deferred<PurchaseResult>();
                    pendingProduct = sku;
                    return pendingPurchase.promise;
                } catch (Exception ex) {
                    logger.error(ex);
                    ErrorReporter.report(ex);
                    return Promises.immediateSuccess(new PurchaseResult(sku, false));
                }
            }

            @Override
            public Promise<PurchaseResult> chain(Bundle buyIntentBundle) {
                return startPurchase(buyIntentBundle);
            }
        }, Executors2.defaultExecutor());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        BillingUtils.checkThread();

        // Returns false for other request codes, or when no purchase is pending, so the host can
        // route the result elsewhere.
        if ((requestCode != 101) || (pendingPurchase == null)) {
            return false;
        }

        if (data == null) {
            return false;
        }

        // A missing RESPONSE_CODE extra reads as 0, the success code.
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

        if (resultCode == Activity.RESULT_OK && responseCode == 0) {
            try {
                // The purchase data must parse as JSON and contain productId. The value is not
                // compared with pendingProduct.
                JSONObject jo = new JSONObject(purchaseData);
                jo.getString("productId");
                pendingPurchase.setResult(new PurchaseResult(pendingProduct, true));
            } catch (JSONException ex) {
                logger.error(ex);
                ErrorReporter.report(ex);
                pendingPurchase.setResult(new PurchaseResult(pendingProduct, false));
            }
        } else {
            logger.warn("Result code " + resultCode + " or response code " + responseCode + " is wrong.");
            pendingPurchase.setResult(new PurchaseResult(pendingProduct, false));
        }

        // Clearing both fields lets the next purchase start.
        pendingPurchase = null;
        pendingProduct = null;

        return true;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {
        BillingUtils.checkThread();
        return false;
    }

    @Override
    public Set<Sku> getSkus() {
        return availableProducts;
    }

    @Override
    public Promise<Set<String>> getPurchasedSkus() {
        BillingUtils.checkThread();
        return callService(new ServiceCall<Bundle>() {
            @Override
            public Bundle call(InAppBillingService billingService) throws RemoteException {
                // A null continuation token requests owned items from the start.
                return billingService.getPurchases(3, packageName, "inapp", null);
            }
        }).transform(new Transformer<Bundle, Set<String>>() {
            @Override
            public Set<String> apply(Bundle ownedItems) {
                try {
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    // A nonzero response code rejects the promise, with the code in the message.
                    if (response == 0) {
                        ArrayList<String> purchasedItemsList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        Set<String> skus = new HashSet<String>();

                        // A missing item list throws a NullPointerException here; the catch
                        // rethrows it, so the promise fails.
                        for(String sku : purchasedItemsList) {
                            if (config.skus.contains(sku)) {
                                skus.add(sku);
                            }
                        }
                        return skus;
                    } else {
                        throw new Exception("IInAppBillingService response code is not 0, response code = " + response);
                    }
                } catch (Throwable t) {
                    // Rethrows the caught checked or unchecked throwable unchanged, though apply
                    // declares none, so the promise fails with the original exception.
                    throw sneakyThrow(t);
                }
            }

            // Rethrows a checked throwable without declaring it.
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
    }

    @Override
    public Promise<Boolean> isAvailable() {
        BillingUtils.checkThread();

        // Returns false without binding if the store package is missing or nothing resolves the
        // bind action.
        if (!PackageChecker.isInstalled(context, "cm.aptoide.pt")) {
            return Promises.immediateSuccess(false);
        }

        final Intent serviceIntent = new Intent("cm.aptoide.pt.iab.action.BIND");
        serviceIntent.setPackage("cm.aptoide.pt");
        final List<ResolveInfo> infoList = context.getPackageManager().queryIntentServices(serviceIntent, 0);

        if (infoList == null || infoList.isEmpty()) {
            return Promises.immediateSuccess(false);
        }

        return callService(new ServiceCall<Bundle>() {
            @Override
            public final Bundle call(InAppBillingService billingService) throws RemoteException {
                final Bundle querySkus = new Bundle();
                // Copied into an ArrayList because putStringArrayList only takes that type.
                final ArrayList<String> skuList = new ArrayList<String>(config.skus);
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                return billingService.getSkuDetails(3, packageName, "inapp", querySkus);
            }
        }).transform(new Transformer<Bundle, Set<Sku>>() {
            @Override
            public final Set<Sku> apply(Bundle skuDetails) throws JSONException {
                try {
                    final int response = skuDetails.getInt("RESPONSE_CODE");
                    if (response != 0) {
                        throw new Exception("IInAppBillingService response code is not 0, response code = " + response);
                    } else {
                        final ArrayList<String> purchaseItemsDetailsList = skuDetails.getStringArrayList("DETAILS_LIST");
                        final Set<Sku> skuSet = new HashSet<Sku>();
                        for (String detail : purchaseItemsDetailsList) {
                            final JSONObject itemDetail = new JSONObject(detail);
                            final String sku = itemDetail.getString("productId");
                            // Price is in micros, one millionth of a currency unit. For example,
                            // 0.99 arrives as 990000.
                            final int priceMicros = itemDetail.getInt("price_amount_micros");
                            final String currencyCode = itemDetail.getString("price_currency_code");
                            // Every entry is parsed before the config filter, so one malformed
                            // entry fails the whole query, even if its sku is not configured.
                            if (config.skus.contains(sku)) {
                                skuSet.add(new Sku(sku, priceMicros, currencyCode));
                            }
                        }
                        return skuSet;
                    }
                } catch (final Throwable t) {
                    throw sneakyThrow(t);
                }
            }

            // Rethrows a checked throwable without declaring it.
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }, ThreadPools.getCachedPool())
                .transform(new Transformer<Set<Sku>, Boolean>() {
            @Override
            public Boolean apply(Set<Sku> skuSet) {
                // Replaces rather than merges, so skus missing from this reply drop out of
                // getSkus.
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

        // Consumes every owned purchase, not only configured skus. Errors are logged and the call
        // still returns null, so the unused promise resolves.
        callService(new ServiceCall<Void>() {
            @Override
            public Void call(InAppBillingService billingService) {
                try {
                    Bundle ownedItems = billingService.getPurchases(3, packageName, "inapp", null);
                    List<String> receiptList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                    if (receiptList == null) {
                        return null;
                    }

                    // A parse or remote error on one receipt leaves the loop, so later receipts in
                    // the list are not consumed.
                    for (String receipt : receiptList) {
                        JSONObject jo = new JSONObject(receipt);
                        String token  = jo.getString("purchaseToken");
                        billingService.consumePurchase(3, packageName, token);
                    }
                } catch (Exception ex) {
                    logger.error(ex);
                }

                return null;
            }
        });
    }
}
