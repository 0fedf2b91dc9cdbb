package mp.lib.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;

import billing.lib.DatabaseHelper;
import billing.lib.PrefsUtils;

/**
 * Keeps the queue of pending payment messages in shared preferences.
 */
public final class PendingMessages {

    /**
     * Current context
     */
    private Context context;

    /**
     * Creates message queue for given context
     * 
     * @param ctx
     *            {@link Context} context
     */
    public PendingMessages(final Context ctx) {
        this.context = ctx;
    }

    /**
     * Notifies payment status change
     * 
     * @param message
     *            {@link PaymentMessage} message of payment
     * @param status
     *            new status
     */
    private void notifyStatusChanged(final PaymentMessage message, int status) {
        // A null message (key not in the queue) is ignored. The status is saved before
        // broadcasting, so receivers reading the database see the new value.
        if (message != null) {
            final SQLiteDatabase db = DatabaseHelper.getInstance(
                    context.getApplicationContext()).openDatabase();
            message.setBillingStatus(status);
            message.save(db);
            message.broadcastStatusChange(context);
            DatabaseHelper.getInstance(context.getApplicationContext())
                    .closeDatabase();
        }
    }

    /**
     * Finds pending payment for given key
     * 
     * @param key
     *            the code, for which the payment needs to be found. It can be
     *            simple payment code or confirm/error code.
     * @param prefix
     *            the prefix, which needs to be searched
     * @return found {@link PaymentMessage} or null
     */
    private PaymentMessage findPendingPayment(final String key,
            final String prefix) {
        // An empty or null key never matches.
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        // The pending preferences hold "count" and, for each index i, the keys "id", "confirm",
        // "error", "optin", "confirm_pattern" and "failed_pattern" suffixed with i, as written by
        // rebuildQueue.
        final String[] keys = getPendingKeys(prefix);
        int index = -1;
        // The first equal entry wins. Entries stored as null, such as an opt-in without an MT
        // pattern, never match.
        for (int i = 0; i < keys.length; i++) {
            if (key.equals(keys[i])) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return null;
        }
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.fortumo.android.PREFS_PENDING", Context.MODE_PRIVATE);
        // The matching key's index is also the index of its row id. A missing id gives -1.
        final long id = prefs.getLong("id" + index, -1);
        final SQLiteDatabase db = DatabaseHelper.getInstance(
                context.getApplicationContext()).openDatabase();
        final PaymentMessage payment = PaymentMessage.findById(db, id);
        DatabaseHelper.getInstance(context).closeDatabase();
        return payment;
    }

    /**
     * Gets pending keys for given prefix
     * 
     * @param prefix
     *            prefix, for which keys needs to be retrieved
     * @return array of {@link String}
     */
    private String[] getPendingKeys(final String prefix) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.fortumo.android.PREFS_PENDING", Context.MODE_PRIVATE);
        // The count comes from the last rebuildQueue. A missing entry yields null in its slot.
        final int count = prefs.getInt("count", 0);
        final String[] keys = new String[count];
        for (int i = 0; i < count; i++) {
            keys[i] = prefs.getString(prefix + i, null);
        }
        return keys;
    }

    /**
     * Gets messages pending counts
     * 
     * @return pending messages count
     */
    public final int getPendingCount() {
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.fortumo.android.PREFS_PENDING", Context.MODE_PRIVATE);
        final int count = prefs.getInt("count", 0);
        return count;
    }

    /**
     * Confirms given payment
     * 
     * @param confirmId
     *            id of confirm payment message
     */
    public final void confirm(final String confirmId) {
        // Confirm ids are computeShortCode values; a match sets status 2 and broadcasts it.
        final PaymentMessage pendingPayment = findPendingPayment(confirmId,
                "confirm");
        notifyStatusChanged(pendingPayment, 2);
    }

    /**
     * Parses given MO message by supplied pattern
     * 
     * @param optinId
     *            optin payment id
     * @param result
     *            MO message
     */
    public final void storeOptinReply(final String optinId, final String result) {
        // Opt-in keys hold each payment's MT pattern, so optinId is compared against that pattern.
        // The id must be in the queue, because the result is used without a null check. The new
        // opt-in status is saved, but no broadcast is sent.
        final PaymentMessage pendingPayment = findPendingPayment(optinId,
                "optin");
        pendingPayment.onOptinReply(result);
        final SQLiteDatabase db = DatabaseHelper.getInstance(
                context.getApplicationContext()).openDatabase();
        pendingPayment.save(db);
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Reports an error for payment
     * 
     * @param errorId
     *            error id
     */
    public final void reportError(final String errorId) {
        // Error ids are computeExtendedCode values; a match sets status 3 and broadcasts it.
        final PaymentMessage pendingPayment = findPendingPayment(errorId,
                "error");
        notifyStatusChanged(pendingPayment, 3);
    }

    /**
     * Loads confirm ids
     */
    public final String[] getConfirmIds() {
        return getPendingKeys("confirm");
    }

    /**
     * Loads error ids
     */
    public final String[] getErrorIds() {
        return getPendingKeys("error");
    }

    /**
     * Loads confirm patterns
     */
    public final String[] getConfirmPatterns() {
        return getPendingKeys("confirm_pattern");
    }

    /**
     * Loads failed patters
     */
    public final String[] getFailedPatterns() {
        return getPendingKeys("failed_pattern");
    }

    /**
     * Loads optin ids
     */
    public final String[] getOptinIds() {
        return getPendingKeys("optin");
    }

    /**
     * Gets array of all {@link PaymentMessage} which are pending.
     *
     * @return array of pending payment messages
     */
    public final PaymentMessage[] getPendingPayments() {
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.fortumo.android.PREFS_PENDING", Context.MODE_PRIVATE);
        final int count = prefs.getInt("count", 0);
        // An entry is null when its row no longer exists.
        final PaymentMessage[] result = new PaymentMessage[count];
        if (count > 0) {
            final SQLiteDatabase db = DatabaseHelper.getInstance(
                    context.getApplicationContext()).openDatabase();
            for (int i = 0; i < result.length; i++) {
                final long id = prefs.getLong("id" + i, -1);
                result[i] = PaymentMessage.findById(db, id);
            }
            DatabaseHelper.getInstance(context).closeDatabase();
        }
        return result;
    }

    /**
     * Rebuilds pending payment queue.
     * 
     */
    public final void rebuildQueue() {
        // Only not-confirmed payments (status 1) are queued, in query order. clear() drops all old
        // entries, so indexes from an earlier build are invalid afterwards. The codes are computed
        // from each payment's current payment code.
        final SQLiteDatabase db = DatabaseHelper.getInstance(
                context.getApplicationContext()).openDatabase();
        final List payments = PaymentMessage.findNotConfirmed(db);
        DatabaseHelper.getInstance(context.getApplicationContext())
                .closeDatabase();
        // Remember options to Preferences
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.fortumo.android.PREFS_PENDING", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.clear();

        editor.putInt("count", payments.size());
        for (int i = 0; i < payments.size(); i++) {
            PaymentMessage msgData = (PaymentMessage) payments.get(i);

            editor.putLong("id" + i, msgData.getId());
            editor.putString("confirm" + i,
                    msgData.computeShortCode());
            editor.putString("error" + i,
                    msgData.computeExtendedCode());
            editor.putString("optin" + i,
                    msgData.getOptinMtPattern());
            editor.putString("confirm_pattern" + i,
                    msgData.getConfirmPattern());
            editor.putString("failed_pattern" + i,
                    msgData.getFailedPattern());
        }
        PrefsUtils.applyPrefs(editor);
    }
}
