/*
 * Implements Billing on top of the Android in-app billing service, reached through a bound AIDL
 * interface. Each service request goes through callService, which binds, runs one ServiceCall on a
 * cached thread pool, unbinds when that call settles, and returns the result as a promise. A
 * purchase happens in two steps: purchase starts a buy intent and leaves a pending Deferred and
 * Sku in fields, and onActivityResult later settles that Deferred with a PurchaseResult. That
 * result's verified flag comes from an RSA signature check against the key parsed in the
 * constructor. isAvailable refills the shared product set from SKU details, and getPurchasedSkus
 * reports owned products that are configured and correctly signed.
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
import android.util.Base64;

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
import com.fennolia.lib.util.Logger;
import com.fennolia.lib.util.PackageChecker;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

public final class InAppBilling implements Billing {
    /**
     * Returned by getName and set once in the static initializer.
     */
    public final static String name;
    /**
     * Package that service bind intents are restricted to, and the package that isAvailable checks
     * is installed.
     */
    private final static String billingPackage;

    private final Context context;
    private final Logger logger;
    final ProductConfig config;
    private final PublicKey publicKey;
    final String packageName;

    /**
     * Set together with pendingPurchase after the buy intent starts, and cleared together with it
     * in onActivityResult.
     */
    private Sku pendingProduct;
    /**
     * While non-null, purchase refuses to start another purchase.
     */
    private Deferred<PurchaseResult> pendingPurchase;
    /**
     * Filled only by isAvailable, which replaces its contents in place; getSkus hands out this
     * same set rather than a copy.
     */
    private final Set<Sku> products;

    static {
        name = ByteStrings.decode(new byte[]{});

        billingPackage = ByteStrings.decode(new byte[]{});
    }

    /**
     * Must run on the main thread. The key string is a Base64 X.509 public key, and a malformed
     * key makes construction throw.
     */
    public InAppBilling(final Context context, final ProductConfig config, final String publicKey) {
        BillingUtils.checkMainThread();
        this.context = BillingUtils.checkNotNull(context);
        this.logger = new Logger("GooglePlayBilling", context);
        this.packageName = BillingUtils.checkNotNull(context.getPackageName());
        this.config = config;
        this.products = new HashSet<Sku>();
        this.publicKey = parsePublicKey(publicKey);
    }

    /**
     * One request against the bound service stub. invoke runs on a pool thread, and a
     * RemoteException it throws fails the promise that callService returns.
     */
    interface ServiceCall<R> {
        R invoke(final com.android.vending.billing.IInAppBillingService service) throws RemoteException;
    }

    // Binds to the billing service, runs the call off the main thread and unbinds once it completes.
    private <R> Promise<R> callService(final ServiceCall<R> serviceCall) {
        final Deferred<R> deferred = new Deferred<R>();
        // Work starts only once the binder arrives, and the connection unbinds itself after the
        // call settles, whether it succeeds or fails.
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder iBinder) {
                // Inside the anonymous Callback, this would mean the Callback, so the connection
                // is captured here for unbindService.
                final ServiceConnection self = this;
                Promises.submit(
                        new Callable<R>() {
                            @Override
                            public R call() throws RemoteException {
                                return serviceCall.invoke(com.android.vending.billing.IInAppBillingService.Stub.asInterface(iBinder));
                            }
                        }, ThreadPools.getCachedPool())
                        .addCallback(new Callback<R>() {
                            @Override
                            public void onFailure(final Exception e) {
                                context.unbindService(self);
                                deferred.setException(e);
                            }

                            @Override
                            public void onSuccess(final R r) {
                                context.unbindService(self);
                                deferred.setResult(r);
                            }
                        });
            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {
            }
        };
        final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // bindService needs an explicit intent on current Android, so the target package is set.
        intent.setPackage(billingPackage);
        try {
            // A false return means no connection callback will ever arrive, so the promise fails
            // here instead of waiting forever. An exception thrown by binding fails it the same
            // way.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                context.unbindService(connection);
                deferred.setException(new Exception("Couldn't bind to the service."));
            }
        } catch (final Exception e) {
            deferred.setException(e);
        }
        return deferred.promise;
    }

    /**
     * Decodes Base64 into an RSA key. A missing RSA provider becomes a RuntimeException and a
     * malformed key spec becomes an IllegalArgumentException; Base64.decode also throws
     * IllegalArgumentException on bad input.
     */
    private static PublicKey parsePublicKey(final String publicKey) {
        try {
            final byte[] bytes = Base64.decode(publicKey, Base64.DEFAULT);
            final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(bytes));
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (final InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Verifies a Base64 signature over the bytes of signedData, encoded with the platform default
     * charset, using the stored public key. Every checked failure is logged and returned as false,
     * so callers only ever get true or false.
     */
    private boolean verifySignature(final String signedData, final String signature) {
        try {
            final Signature sig = Signature.getInstance("");
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                logger.warn("Signature verification failed.");
                return false;
            }
            return true;
        } catch (final NoSuchAlgorithmException e) {
            logger.warn("NoSuchAlgorithmException.");
        } catch (final InvalidKeyException e) {
            logger.warn("Invalid key specification.");
        } catch (final SignatureException e) {
            logger.warn("Signature exception.");
        }
        return false;
    }

    @Override
    public Promise<PurchaseResult> purchase(final Activity activity, final Sku sku) {
        BillingUtils.checkMainThread();
        // Fails at once while an earlier purchase is still waiting for onActivityResult.
        if (pendingPurchase != null) {
            return Promises.immediateFailure(new Exception("Previous purchase is not finished."));
        }
        return this.<Bundle>callService(new ServiceCall<Bundle>() {
            @Override
            public Bundle invoke(com.android.vending.billing.IInAppBillingService service) throws RemoteException {
                // Uses API version 3 and the inapp item type; the response bundle carries the buy
                // intent under BUY_INTENT.
                return service.getBuyIntent(3, packageName, sku.id, "inapp", "");
            }
        }).then(new Chainer<Bundle, PurchaseResult>() {
            @Override
            public Promise<PurchaseResult> chain(Bundle bundle) {
                try {
                    final PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
                    // onActivityResult matches on request code 103. The pending fields are set
                    // only after the launch returns, so a launch failure leaves nothing pending.
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 103, new Intent(), 0, 0, 0);
                    pendingPurchase = new Deferred<PurchaseResult>();
                    pendingProduct = sku;
                    return pendingPurchase.promise;
                } catch (final Exception e) {
                    logger.error(e);
                    ErrorReporter.report(e);
                    return Promises.immediateSuccess(new PurchaseResult(sku, false));
                }
            }
        });
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        BillingUtils.checkMainThread();
        // Returns false for other request codes or when nothing is pending, so the caller can
        // route the result elsewhere.
        if (requestCode != 103 || pendingPurchase == null) {
            return false;
        }
        // Null data returns false and leaves the purchase pending.
        if (data == null) {
            return false;
        }
        // A missing RESPONSE_CODE defaults to 0, which the check below treats as success.
        final int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        final String jsonObject = data.getStringExtra("INAPP_PURCHASE_DATA");
        final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // resultCode -1 is Activity.RESULT_OK. For example, a cancelled flow returns resultCode 0,
        // takes the else branch, and settles the purchase as unverified.
        if ((resultCode == -1) && responseCode == 0) {
            try {
                // Purchase data must be valid JSON with a product id and carry a valid signature
                final JSONObject object = new JSONObject(jsonObject);
                // getString throws JSONException when productId is absent, which sends control to
                // the catch; the value itself is not used.
                object.getString("productId");
                final boolean verified = jsonObject != null && dataSignature != null
                        && verifySignature(jsonObject, dataSignature);
                pendingPurchase.setResult(new PurchaseResult(pendingProduct, verified));
            } catch (final JSONException e) {
                logger.error(e);
                ErrorReporter.report(e);
                pendingPurchase.setResult(new PurchaseResult(pendingProduct, false));
            }
        } else {
            logger.warn("Result code " + resultCode + " or response code " + responseCode + " is wrong.");
            pendingPurchase.setResult(new PurchaseResult(pendingProduct, false));
        }
        // Cleared on every path that returns true, so the next purchase call is allowed.
        pendingPurchase = null;
        pendingProduct = null;
        return true;
    }

    @Override
    public boolean onRequestPermissionsResult(final int requestCode, final int[] grantResults) {
        // Permission results are never handled here.
        return false;
    }

    @Override
    public Set<Sku> getSkus() {
        return products;
    }

    @Override
    public Promise<Set<String>> getPurchasedSkus() {
        BillingUtils.checkMainThread();
        // Resolves to the ids of owned in-app products that are listed in config.skus and whose
        // purchase data verifies; any other id is skipped silently. A null continuation token
        // requests the first page only, and no further pages are fetched.
        return this.<Bundle>callService(new ServiceCall<Bundle>() {
            @Override
            public Bundle invoke(com.android.vending.billing.IInAppBillingService service) throws RemoteException {
                return service.getPurchases(3, packageName, "inapp", null);
            }
        })
                .transform(new Transformer<Bundle, Set<String>>() {
                    @Override
                    @SneakyThrows
                    public Set<String> apply(final Bundle bundle) {
                        // @SneakyThrows lets apply throw this checked Exception without declaring
                        // it, so a nonzero response fails the returned promise.
                        final int response = bundle.getInt("RESPONSE_CODE");
                        if (response != 0) {
                            throw new Exception("IInAppBillingService response code is not 0, response code = " + response);
                        }
                        final List<String> productIds = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        final List<String> purchaseData = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        final List<String> dataSignatures = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        final Set<String> purchasedProducts = new HashSet<String>();
                        // The three lists are read in parallel by index i, pairing each product id
                        // with its purchase data and signature.
                        for (int i = 0; i < productIds.size(); i++) {
                            final String productId = productIds.get(i);
                            final String purchase = purchaseData.get(i);
                            final String signature = dataSignatures.get(i);
                            // For example, an owned id absent from config.skus is dropped before
                            // any signature check runs.
                            if (!config.skus.contains(productId)) continue;
                            if (!verifySignature(purchase, signature)) continue;
                            purchasedProducts.add(productId);
                        }
                        return purchasedProducts;
                    }
                });
    }

    @Override
    public Promise<Boolean> isAvailable() {
        BillingUtils.checkMainThread();
        // Resolves false at once when the billing package is absent or offers no bind service.
        // Otherwise it resolves true if at least one configured SKU came back from the service.
        if (!PackageChecker.isInstalled(context, billingPackage)) {
            return Promises.immediateSuccess(false);
        }
        final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage(billingPackage);
        final List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            return Promises.immediateSuccess(false);
        }
        BillingUtils.checkMainThread();
        // ItemIdsRequest builds the details query and SkuDetailsParser keeps only configured ids.
        // A response or parse failure fails this promise rather than resolving it false.
        final Promise<Set<Sku>> availableProducts = callService(new ItemIdsRequest(this)).transform(new SkuDetailsParser(this));
        return availableProducts.transform(new Transformer<Set<Sku>, Boolean>() {
            @Override
            public Boolean apply(final Set<Sku> skus) {
                // Clearing and then calling addAll replaces the contents in place, so sets
                // returned earlier by getSkus see the new SKUs.
                products.clear();
                products.addAll(skus);
                logger.info("Available sku: " + skus);
                return !skus.isEmpty();
            }
        });
    }

    // Consumes every owned in-app purchase.
    @Override
    public void dispose() {
        BillingUtils.checkMainThread();
        // Nothing waits on the returned promise. Exceptions are caught and logged inside the call,
        // so a malformed entry stops the loop without anything propagating, and a null data list
        // consumes nothing.
        callService(new ServiceCall<Void>() {
            @Override
            public Void invoke(com.android.vending.billing.IInAppBillingService service) {
                try {
                    final Bundle items = service.getPurchases(3, packageName, "inapp", null);
                    final List<String> purchaseDataList = items.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    if (purchaseDataList == null) return null;
                    for (final String purchaseData : purchaseDataList) {
                        final JSONObject jo = new JSONObject(purchaseData);
                        service.consumePurchase(3, packageName, jo.getString("purchaseToken"));
                    }
                } catch (final Exception e) {
                    logger.error(e);
                }
                return null;
            }
        });
    }
}
