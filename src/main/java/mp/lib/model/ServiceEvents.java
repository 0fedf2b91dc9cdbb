package mp.lib.model;

import android.content.Context;

import java.util.Map;

import billing.lib.ActionDialogBuilder;
import billing.lib.DatabaseHelper;

/**
 * Interface that provides callback for service payment events
 */
public interface ServiceEvents {

    /**
     * Starts handling with the given database helper
     * 
     * @param context
     *            {@link Context} context
     * @param helper
     *            {@link DatabaseHelper} database helper
     */
    void start(final Context context, final DatabaseHelper helper);

    /**
     * Service information callback
     * 
     * @param service
     *            Service that was loaded
     * @see PaymentService
     */
    void onServiceInfo(final PaymentService service);

    /**
     * Payment status update callback
     * 
     * @param message
     *            {@link PaymentMessage} payment that was updated
     * @param loadedService
     *            map passed along with the update
     */
    void onPaymentUpdated(final PaymentMessage message,
            final Map loadedService);

    /**
     * Service opt-in callback
     * 
     * @param keyword
     *            keyword
     * @param shortcode
     *            shortcode
     */
    void onOptin(final String keyword, final String shortcode);

    /**
     * Initialization callback.
     */
    void onInit();

    /**
     * Sets listener for {@link PaymentMessage} and {@link ActionDialogBuilder}
     * interactions
     * 
     * @param listener
     *            {@link ServiceEvents.Listener}.
     */
    void setListener(final ServiceEvents.Listener listener);

    /**
     * Dialog and Payment status listener
     */
    interface Listener {
        /**
         * Called when action dialog is ready
         * 
         * @param dialog
         *            {@link ActionDialogBuilder} dialog
         */
        void onResult(final ActionDialogBuilder dialog);

        /**
         * Called when payment message is updated
         * 
         * @param message
         *            {@link PaymentMessage} message
         */
        void onMessage(final PaymentMessage message);
    }
}
