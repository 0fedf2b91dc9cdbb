/*
 * Wraps platform Log calls under one fixed tag. logError, and the error and warn overloads given a
 * non-null Throwable, also record it as an "Unhandled error" event in the Statistics session log
 * through reportError. The int-returning methods give back Log's result, or 0 when logging is
 * disabled or a null check skips the call.
 */
package billing.lib;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import mp.Statistics;

public final class ErrorReporter {
    private static boolean enabled = true;

    public static int debug(String message) {
        return enabled && message != null ? Log.d("BillingInApp", message) : 0;
    }

    public static int debug(String message, Throwable e) {
        return enabled && message != null && e != null ? Log.d("BillingInApp", message, e) : 0;
    }

    public static void logError(Throwable e) {
        if (enabled) {
            String errorMessage = "Something seems to have gone horribly wrong.";
            Log.e("BillingInApp", errorMessage, e);
            reportError(e);
        }
    }

    public static int error(String message) {
        return enabled && message != null ? Log.e("BillingInApp", message) : 0;
    }

    /**
     * Unlike error(String), a null Throwable here skips both logging and reporting, even when a
     * message is given.
     */
    public static int error(String message, Throwable e) {
        if (enabled && e != null) {
            reportError(e);
            return Log.e("BillingInApp", message, e);
        }
        return 0;
    }

    /**
     * Arrays.toString flattens the stack trace into one bracketed, comma-separated string so it
     * fits in the event's params map.
     */
    private static void reportError(Throwable e) {
        Map params = new HashMap();
        params.put("Error message", e.getMessage());
        params.put("Error stacktrace", Arrays.toString(e.getStackTrace()));
        Statistics.logEventWithParams("Unhandled error", params);
    }

    public static int warn(String message) {
        return enabled && message != null ? Log.w("BillingInApp", message) : 0;
    }

    /**
     * A null Throwable is still logged with the message but is not reported.
     */
    public static int warn(String message, Throwable e) {
        if (enabled) {
            if (e != null) {
                reportError(e);
            }
            return Log.w("BillingInApp", message, e);
        }
        return 0;
    }
}
