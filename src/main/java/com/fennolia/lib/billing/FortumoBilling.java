package com.fennolia.lib.billing;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.example.promise.Deferred;
import com.example.promise.Promise;
import com.example.promise.Promises;
import com.example.promise.ThreadPools;
import com.example.promise.Transformer;
import com.fennolia.lib.util.BillingUtils;
import com.fennolia.lib.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import billing.lib.ActionDialogBuilder;
import billing.lib.DatabaseHelper;
import billing.lib.DialogHelper;
import billing.lib.LocalStrings;
import billing.lib.MoAction;
import mp.lib.model.ActionProcessor;
import mp.lib.model.DefaultServiceFetcher;
import mp.lib.model.PaymentMessage;
import mp.lib.model.PaymentOption;
import mp.lib.model.PaymentProcessor;
import mp.lib.model.PaymentService;
import mp.lib.model.ServiceEvents;
import mp.lib.model.SmsPaymentHandler;

/**
 * Sells pro through the Fortumo payment SDK: by premium SMS (flow 0, SmsPaymentHandler) or by the
 * carrier billing actions of the service (ActionProcessor). What the user owns are the confirmed
 * payments in the SDK's database.
 */
public final class FortumoBilling implements Billing {
    public static final String providerName = "fortumo";

    private static final int PERMISSION_REQUEST = 104;

    private final Context context;
    private final Logger logger;
    private final com.fennolia.lib.config.PurchaseResult config;
    private final Set<Sku> skus = new HashSet<>();
    private final Map<String, PaymentService> services = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Runnable pendingPermission;
    private Deferred<PurchaseResult> pendingPurchase;
    private Sku pendingSku;

    public FortumoBilling(Context context, com.fennolia.lib.config.PurchaseResult config) {
        this.context = BillingUtils.checkNotNull(context).getApplicationContext();
        this.logger = new Logger("FortumoBilling", context);
        this.config = BillingUtils.checkNotNull(config);
    }

    @Override
    public String getName() {
        return providerName;
    }

    private com.fennolia.lib.config.PurchaseResult.SmsProduct product(String name) {
        for (com.fennolia.lib.config.PurchaseResult.SmsProduct product : config.products) {
            if (product.productName.equals(name)) {
                return product;
            }
        }
        return null;
    }

    /** Loads the payment service of each product; one that loads offers its SKU. */
    @Override
    public Promise<Boolean> isAvailable() {
        BillingUtils.checkMainThread();
        List<Promise<Boolean>> loaded = new ArrayList<>();
        for (final com.fennolia.lib.config.PurchaseResult.SmsProduct product : config.products) {
            final Deferred<Boolean> deferred = new Deferred<>();
            DefaultServiceFetcher fetcher = new DefaultServiceFetcher();
            fetcher.setListener(new DefaultServiceFetcher.Callback() {
                @Override
                public void onFetchSucceeded(PaymentService service) {
                    services.put(product.productName, service);
                    String amount = service.getPrice(0).getAmount();
                    skus.add(new Sku(product.productName, (int) Math.round(Double.parseDouble(amount) * 1000000),
                            service.getPrice(0).getCurrency()));
                    deferred.setResult(true);
                }

                @Override
                public void onFetchFailed(IOException e) {
                    logger.error("Service " + product.serviceId + " could not be loaded.", e);
                    deferred.setResult(false);
                }
            });
            fetcher.fetch(context, product.serviceId, product.inAppSecret, null);
            loaded.add(deferred.promise);
        }
        if (loaded.isEmpty()) {
            return Promises.immediateSuccess(false);
        }
        return Promises.allAsList(loaded).transform(new Transformer<List<Boolean>, Boolean>() {
            @Override
            public Boolean apply(List<Boolean> results) {
                return results.contains(true);
            }
        });
    }

    @Override
    public Set<Sku> getSkus() {
        return skus;
    }

    @Override
    public Promise<Set<String>> getPurchasedSkus() {
        return Promises.submit(new Callable<Set<String>>() {
            @Override
            public Set<String> call() {
                Set<String> owned = new HashSet<>();
                DatabaseHelper helper = DatabaseHelper.getInstance(context);
                SQLiteDatabase db = helper.openDatabase();
                try {
                    for (com.fennolia.lib.config.PurchaseResult.SmsProduct product : config.products) {
                        PaymentMessage payment = PaymentMessage.findByProduct(db, product.serviceId,
                                product.productName, MoAction.getUserId(context));
                        if (payment != null && payment.getBillingStatus() == 2) {
                            owned.add(product.productName);
                        }
                    }
                } finally {
                    helper.closeDatabase();
                }
                return owned;
            }
        }, ThreadPools.getCachedPool());
    }

    /**
     * Asks the user to confirm the price, then runs the payment; an SMS payment first needs the SMS
     * permissions.
     */
    @Override
    public Promise<PurchaseResult> purchase(final Activity activity, final Sku sku) {
        BillingUtils.checkMainThread();
        final PaymentService service = services.get(sku.id);
        if (service == null || pendingPurchase != null) {
            return Promises.immediateFailure(new Exception("The product is not available now."));
        }
        final Deferred<PurchaseResult> deferred = new Deferred<>();
        pendingPurchase = deferred;
        pendingSku = sku;
        final Dialog dialog = new DialogHelper(activity).createPayDialog(service.getConfirmationText(), null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getId() == 4) {
                            pendingPermission = new Runnable() {
                                @Override
                                public void run() {
                                    pay(activity, service, sku);
                                }
                            };
                            requestPermissionsOrPay(activity, service);
                        }
                    }
                });
        // the dialog's pay line (8) is the SDK's "pay" text; its price is the one pay() charges
        PaymentOption price = service.getPrice(0);
        ((TextView) dialog.findViewById(8)).setText(price.isVatIncluded()
                ? String.format(LocalStrings.getString(activity, "pay"), price.getDisplay())
                : String.format(LocalStrings.getString(activity, "pay_vat"), price.getDisplay(), service.getVat()));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                finish(new PurchaseResult(sku, false));
            }
        });
        dialog.show();
        return deferred.promise;
    }

    private void requestPermissionsOrPay(Activity activity, PaymentService service) {
        if (service.getFlowType() == 0 && Build.VERSION.SDK_INT >= 23
                && activity.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS},
                    PERMISSION_REQUEST);
        } else {
            onRequestPermissionsResult(PERMISSION_REQUEST, new int[]{PackageManager.PERMISSION_GRANTED});
        }
    }

    private void pay(final Activity activity, PaymentService service, final Sku sku) {
        PaymentMessage message = new PaymentMessage.Builder(service).withPricePoint(0).withProduct(sku.id, 1)
                .withUserId(MoAction.getUserId(context)).build();
        final PaymentProcessor processor = service.getFlowType() == 0 ? new SmsPaymentHandler() : new ActionProcessor();
        processor.start(context, DatabaseHelper.getInstance(context));
        processor.onServiceInfo(service);
        processor.setListener(new ServiceEvents.Listener() {
            @Override
            public void onResult(final ActionDialogBuilder builder) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showForm(activity, builder, processor);
                    }
                });
            }

            @Override
            public void onMessage(final PaymentMessage result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        processor.onInit();
                        finish(new PurchaseResult(sku, result.getBillingStatus() == 2));
                    }
                });
            }
        });
        processor.onPaymentUpdated(message, null);
    }

    /** A form of the carrier billing flow; what the user enters goes to the payment's next actions. */
    private void showForm(Activity activity, final ActionDialogBuilder builder, final PaymentProcessor processor) {
        DialogHelper helper = new DialogHelper(activity);
        Dialog form = builder.createDialog(activity, helper);
        builder.initDialog(activity, form, helper);
        builder.setClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (Object entry : builder.getParams().entrySet()) {
                    Map.Entry param = (Map.Entry) entry;
                    processor.onOptin((String) param.getKey(), (String) param.getValue());
                }
                dialog.dismiss();
            }
        });
        form.show();
    }

    private void finish(PurchaseResult result) {
        Deferred<PurchaseResult> deferred = pendingPurchase;
        pendingPurchase = null;
        pendingPermission = null;
        if (deferred != null) {
            deferred.setResult(result);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** The answer to the SMS permission request: the payment goes on, or ends unpaid. */
    @Override
    public boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST || pendingPermission == null || pendingPurchase == null) {
            return false;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        Runnable pay = pendingPermission;
        pendingPermission = null;
        if (granted) {
            pay.run();
        } else {
            finish(new PurchaseResult(pendingSku, false));
        }
        return true;
    }

    /** Gives the payments of the products back; the re-check that follows reads the database. */
    @Override
    public void dispose() {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = helper.openDatabase();
        try {
            for (com.fennolia.lib.config.PurchaseResult.SmsProduct product : config.products) {
                db.delete("messages", "service_id = ? AND product = ? AND user_id = ?", new String[]{
                        product.serviceId, MoAction.sanitize(product.productName), MoAction.getUserId(context)});
            }
        } finally {
            helper.closeDatabase();
        }
    }
}
