package mp;

import android.content.Context;
import android.content.Intent;

/**
 * Whether the host app listens for the SDK's payment status broadcast.
 */
public final class MpUtils {

    public static boolean isPaymentBroadcastEnabled(Context context) {
        Intent intent = new Intent("mp.info.PAYMENT_STATUS_CHANGED").setPackage(context.getPackageName());
        return !context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty();
    }
}
