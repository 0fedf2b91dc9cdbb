package billing.lib;

import android.util.Log;

/**
 * Writes to the Android log under the SDK's tag while Logger.level allows it.
 */
public final class DebugLogger extends Logger {

    public void debug(String message) {
        d(message);
    }

    public void d(String message) {
        if (level == LogLevel.DEBUG) {
            Log.d("BillingInApp", message);
        }
    }

    public void e(String message) {
        if (level != LogLevel.NONE) {
            Log.e("BillingInApp", message);
        }
    }
}
