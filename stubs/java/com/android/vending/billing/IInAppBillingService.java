// Stand-in for Google Play's in-app billing service (AIDL v3; a billing service, not served here).
// Stub is an in-process store that answers unpaid: it offers the SKUs asked about, owns nothing
// until a test's own addPurchase call, and every purchase ends cancelled. Binding to it is the
// host's part: a test or the start registers a Stub for the bind intent.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface IInAppBillingService extends IInterface {
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {
        private static final int USER_CANCELED = 1;

        private final List<String> owned = new ArrayList<>();

        public static IInAppBillingService asInterface(IBinder binder) {
            return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : null;
        }

        /** A test's own call: the user owns the SKU from now on. */
        public synchronized void addPurchase(String sku) {
            owned.add(sku);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", USER_CANCELED);
            return bundle;
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            ArrayList<String> items = new ArrayList<>(owned);
            ArrayList<String> data = new ArrayList<>();
            for (String sku : owned) {
                data.add("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}");
            }
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return bundle;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                details.add("{\"productId\":\"" + sku + "\",\"price_amount_micros\":990000,\"price_currency_code\":\"EUR\"}");
            }
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("DETAILS_LIST", details);
            return bundle;
        }

        @Override
        public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            owned.remove(purchaseToken.replaceFirst("^token-", ""));
            return 0;
        }
    }
}
