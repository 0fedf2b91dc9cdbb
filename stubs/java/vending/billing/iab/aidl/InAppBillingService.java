// Stand-in for Aptoide's in-app billing service (the same AIDL as Google Play's under another
// name; a billing service, not served here). Stub is the same unpaid in-process store.
package vending.billing.iab.aidl;

import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

public interface InAppBillingService extends IInAppBillingService {

    class Stub extends IInAppBillingService.Stub implements InAppBillingService {
        public static InAppBillingService asInterface(IBinder binder) {
            return binder instanceof InAppBillingService ? (InAppBillingService) binder : null;
        }
    }
}
