/*
 * Holds one payment record of the messages table and moves it between SQLite, Android broadcasts
 * and SMS opt-in handling. A nested Builder fills a new instance, either from a PaymentService and
 * one of its PaymentOptions or from a raw service id, secret and timestamp. save inserts a row
 * once and then updates it by row id, and the static finders turn cursor rows back into instances.
 * Billing status values 1, 2 and 3 drive the finders, updateStatusFromReply and
 * broadcastStatusChange, which sends an ordered broadcast only when the status differs from the
 * last one this instance sent. A missing payment code falls back to the creation time plus the row
 * id, and two hash methods reduce identifying fields to five-digit codes.
 */
package mp.lib.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import mp.MpUtils;
import billing.lib.ErrorReporter;
import billing.lib.MoAction;

/**
 * Model for the database messages table
 */
public final class PaymentMessage {
    /**
     * Payment code modulus
     */
    private static BigInteger MODULUS = new BigInteger("100000");

    /**
     * The Payment database id
     */
    private long id = -1;

    /**
     * DB service_id
     */
    private String serviceId;

    /**
     * DB app_id
     */
    private String appId;

    /**
     * DB shortcode
     */
    private String shortcode;

    /**
     * DB keyword
     */
    private String keyword;

    /**
     * DB pricecode
     */
    private String pricecode;

    /**
     * DB product
     */
    private String product;

    /**
     * DB service_name
     */
    private String serviceName;

    /**
     * DB sku
     */
    private String sku;

    /**
     * DB billing_status. Can be CALLBACK_NOTCONFIRMED = 1,
     * CALLBACK_CONFIRMED = 2, CALLBACK_BILLFAIL = 3.
     */
    private int billingStatus = 0;

    /**
     * DB optin_status. Can be OPTIN_UNNEEDED = 0, OPTIN_SINGLE = 1,
     * OPTIN_REPLYED = 2, OPTIN_RECURRING = 3.
     */
    private int optinStatus = 0;

    /**
     * DB optin_keyword
     */
    private String optinKeyword;

    /**
     * DB optin_shortcode
     */
    private String optinShortcode;

    /**
     * DB optin_mtpattern
     */
    private String optinMtPattern;

    /**
     * DB optin_mopattern
     */
    private String optinMoPattern;

    /**
     * DB created_at
     */
    private long createdAt;

    /**
     * DB updated_at
     */
    private long updatedAt;

    /**
     * DB product_type
     */
    private int productType = 0;

    /**
     * DB credit_name
     */
    private String creditName;

    /**
     * DB credit_amount
     */
    private String creditAmount;

    /**
     * DB price_currency
     */
    private String priceCurrency;

    /**
     * DB price_amount
     */
    private String priceAmount;

    /**
     * DB request_id
     */
    private String paymentCode;

    /**
     * Callback data
     */
    private String callbackData;

    /**
     * DB user_id
     */
    private String userId;

    /**
     * Credits multiplier
     */
    private double multiplier = 1;

    /**
     * DB confirm_pattern
     */
    private String confirmPattern;

    /**
     * DB failed_pattern
     */
    private String failedPattern;

    /**
     * Lock for status broadcasts
     */
    private Object lock = new Object();

    /**
     * Last status broadcast
     */
    private int lastBroadcastStatus = -1;

    /**
     * Builds a {@link PaymentMessage} from a {@link PaymentService} and its
     * {@link PaymentOption}
     */
    public static final class Builder {

        /**
         * Source for withPricePoint and withStatusFrom; only the PaymentService constructor
         * assigns it.
         */
        private PaymentService service;
        /**
         * The one instance that every with* call mutates; build hands back this same object rather
         * than a copy.
         */
        private PaymentMessage message;

        /**
         * Stamps the creation time at construction and copies the service id, name and in-app
         * secret, the secret going into appId. For any flow type other than 0, keyword and
         * shortcode start as "unknown", the same rule withStatusFrom applies later.
         */
        public Builder(final PaymentService service) {
            this.service = service;

            message = new PaymentMessage();
            message.createdAt = System.currentTimeMillis();
            message.serviceId = service.getServiceId();
            message.serviceName = service.getName();
            message.appId = service.getInAppSecret();

            if (service.getFlowType() != 0) {
                message.keyword = "unknown";
                message.shortcode = "unknown";
            }
        }

        /**
         * Builds a message from raw values instead of a PaymentService. The given timestamp
         * becomes createdAt unchanged, keyword and shortcode are always "unknown", and serviceName
         * stays null.
         */
        public Builder(final String serviceId, final String secret,
                final long timestamp) {
            message = new PaymentMessage();

            message.createdAt = timestamp;
            message.serviceId = serviceId;
            message.appId = secret;
            message.keyword = "unknown";
            message.shortcode = "unknown";
        }

        public Builder withProduct(final String name, final int productType) {
            // The stored name is sanitized, and findByProduct sanitizes its argument the same way,
            // so a lookup compares like with like.
            message.product = MoAction.sanitize(name);
            // Only types 0, 1 and 2 pass; findByProduct later matches rows with type 1 only.
            if (productType != 0
                    && productType != 1
                    && productType != 2) {
                throw new IllegalArgumentException("wrong product type");
            }
            message.productType = productType;
            return this;
        }

        public Builder withPricePoint(final int pricePoint) {
            // Resolves the option for this price point on the builder's service, then copies its
            // fields through withStatusFrom.
            final PaymentOption option = service.getPrice(pricePoint);
            return withStatusFrom(option);
        }

        public Builder withUserId(final String userId) {
            // isValid rejects a message whose user id is empty, and findActiveForUser and
            // findByProduct both filter on this value.
            message.userId = userId;
            return this;
        }

        public Builder withCredits(final String priceAmount,
                final String priceCurrency, final String creditsAmount,
                final String creditsName, final String sku) {
            // Assigns every argument as given, so a null argument clears the field; keyword,
            // shortcode and pricecode are left untouched.
            message.sku = sku;
            message.priceAmount = priceAmount;
            message.priceCurrency = priceCurrency;
            message.creditAmount = creditsAmount;
            message.creditName = creditsName;
            return this;
        }

        public Builder withPrice(final String priceAmount,
                final String priceCurrency) {
            // Unlike withCredits, a null argument keeps the current value, so this can follow
            // withStatusFrom and override just one part of the price.
            if (priceAmount != null) {
                message.priceAmount = priceAmount;
            }
            if (priceCurrency != null) {
                message.priceCurrency = priceCurrency;
            }
            return this;
        }

        public Builder withStatusFrom(final PaymentOption option) {
            // With flow type 0 the option supplies keyword and shortcode; any other flow type
            // stores the placeholder "unknown" for both.
            if (service.getFlowType() == 0) {
                message.keyword = option.getKeyword();
                message.shortcode = option.getShortcode();
            } else {
                message.keyword = "unknown";
                message.shortcode = "unknown";
            }

            message.pricecode = option.getCode();
            message.priceAmount = option.getAmount();
            message.priceCurrency = option.getCurrency();
            // The credit amount is whatever the option computes; the multiplier is copied
            // separately just below.
            message.creditAmount = option.computeCreditsAmount();

            // The multiplier changes only for options that convert credits; otherwise it stays 1,
            // and describe then leaves out its "m" part.
            if (option.isConvertCredits()) {
                message.multiplier = option.getCreditsMultiplier();
            }

            message.creditName = option.getCreditsName();
            // The option's credits pattern becomes confirm_pattern and its display pattern becomes
            // failed_pattern; rebuildQueue later copies both into the pending queue.
            message.confirmPattern = option.getCreditsPattern();
            message.failedPattern = option.getDisplayPattern();

            // Opt-in is set up only when keyword, MT pattern and shortcode are all non-empty; the
            // MO pattern may still be empty. Recurring options get status 3 and others get 1, and
            // otherwise the status stays 0, which onOptinReply ignores.
            if (!TextUtils.isEmpty(option.getOptInKeyword())
                    && !TextUtils.isEmpty(option.getOptInMtPattern())
                    && !TextUtils.isEmpty(option.getOptInShortcode())) {
                message.optinKeyword = option.getOptInKeyword();
                message.optinShortcode = option.getOptInShortcode();
                message.optinMtPattern = option.getOptInMtPattern();
                message.optinMoPattern = option.getOptInPattern();
                message.optinStatus = option.isRecurring() ? 3
                        : 1;
            }
            return this;
        }

        public PaymentMessage build() {
            // No validation happens here; callers check isValid separately.
            return message;
        }
    }

    /**
     * Gets all not confirmed payments
     * 
     * @param db
     *            {@link SQLiteDatabase} database
     * @return List of {@link PaymentMessage}
     */
    public final static List findNotConfirmed(final SQLiteDatabase db) {
        // Rows with status 1 in the database's own order, since no ordering is given;
        // PendingMessages.rebuildQueue builds its queue from this list.
        return queryMessages(db,
                "billing_status = ?",
                new String[] { "1" },
                null);
    }

    /**
     * Gets active payments for user
     * 
     * @param db
     *            {@link SQLiteDatabase} database
     * @param userId
     *            user id
     * @return list of {@link PaymentMessage}
     */
    public final static List findActiveForUser(final SQLiteDatabase db,
            final String userId) {
        // A row counts as active when it has a price and a status of 2 or 1 for this user; the
        // newest come first.
        return queryMessages(
                db,
                "price_amount IS NOT NULL AND (billing_status = ? OR billing_status = ?) AND user_id = ?",
                new String[] {
                        "2",
                        "1",
                        userId },
                "created_at DESC");
    }

    /**
     * Fetches messages from database
     * 
     * @param db
     *            {@link SQLiteDatabase} database
     * @param where
     *            structured where statement
     * @param whereParams
     *            where arguments
     * @param orderBy
     *            ordering by
     * @return list of {@link PaymentMessage}
     */
    private final static List queryMessages(final SQLiteDatabase db,
            final String where, final String[] whereParams,
            final String orderBy) {
        // A closed database gives an immutable empty list, so callers must not add to the result
        // in that case.
        if (!db.isOpen()) {
            return Collections.emptyList();
        }
        final List list = new ArrayList();
        // These names must match the getColumnIndexOrThrow lookups below; an unknown name throws
        // IllegalArgumentException, which the catch turns into a partial result.
        final String[] columns = {
                "id",
                "service_id",
                "app_id",
                "user_id",
                "shortcode",
                "keyword",
                "pricecode",
                "product",
                "service_name",
                "billing_status",
                "optin_status",
                "optin_keyword",
                "optin_mtpattern",
                "optin_mopattern",
                "optin_shortcode",
                "created_at",
                "updated_at",
                "product_type",
                "credit_name",
                "credit_amount",
                "price_currency",
                "price_amount",
                "confirm_pattern",
                "failed_pattern", "sku",
                "request_id"

        };

        try {
            final Cursor cursor = db.query("messages", columns, where,
                    whereParams, null, null, orderBy);

            if (cursor != null) {
                // Each row becomes a fresh instance whose lastBroadcastStatus starts at -1, so the
                // first broadcastStatusChange on a loaded message always sends.
                while (cursor.moveToNext()) {
                    final PaymentMessage payment = new PaymentMessage();
                    payment.id = cursor
                            .getLong(cursor
                                    .getColumnIndexOrThrow("id"));
                    payment.serviceId = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("service_id"));
                    payment.appId = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("app_id"));
                    payment.userId = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("user_id"));
                    payment.shortcode = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("shortcode"));
                    payment.keyword = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("keyword"));
                    payment.pricecode = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("pricecode"));
                    payment.product = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("product"));
                    payment.serviceName = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("service_name"));
                    payment.billingStatus = cursor
                            .getInt(cursor
                                    .getColumnIndexOrThrow("billing_status"));
                    payment.optinStatus = cursor
                            .getInt(cursor
                                    .getColumnIndexOrThrow("optin_status"));
                    payment.optinKeyword = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("optin_keyword"));
                    payment.optinMtPattern = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("optin_mtpattern"));
                    payment.optinMoPattern = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("optin_mopattern"));
                    payment.optinShortcode = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("optin_shortcode"));
                    payment.createdAt = cursor
                            .getLong(cursor
                                    .getColumnIndexOrThrow("created_at"));
                    payment.updatedAt = cursor
                            .getLong(cursor
                                    .getColumnIndexOrThrow("updated_at"));
                    payment.productType = cursor
                            .getInt(cursor
                                    .getColumnIndexOrThrow("product_type"));
                    payment.creditName = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("credit_name"));
                    payment.creditAmount = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("credit_amount"));
                    payment.priceCurrency = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("price_currency"));
                    payment.priceAmount = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("price_amount"));
                    payment.confirmPattern = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("confirm_pattern"));
                    payment.failedPattern = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("failed_pattern"));
                    payment.sku = cursor.getString(cursor
                            .getColumnIndexOrThrow("sku"));

                    payment.paymentCode = cursor.getString(cursor
                            .getColumnIndexOrThrow("request_id"));

                    // Rebuilds the same fallback save uses when request_id is empty: createdAt
                    // 1000 and id 42 give "1000a42".
                    if (TextUtils.isEmpty(payment.paymentCode)) {
                        payment.paymentCode = String.valueOf(payment.createdAt)
                                + "a" + payment.id;
                    }
                    list.add(payment);
                }
                cursor.close();
            }
        }
        catch (final IllegalArgumentException e) {
            // unknown column; return the rows read so far
        }

        return list;
    }

    /**
     * Gets payment by id
     * 
     * @param db
     *            {@link SQLiteDatabase} database
     * @param id
     *            payment id in database
     * @return {@link PaymentMessage}
     */
    public static final PaymentMessage findById(final SQLiteDatabase db,
            final long id) {
        // Row ids are unique, so at most one element is expected; an absent id returns null.
        final List messages = queryMessages(db, "id = ?",
                new String[] { String.valueOf(id) }, null);

        if (messages.size() > 0) {
            return (PaymentMessage) messages.get(0);
        }
        else {
            return null;
        }
    }

    /**
     * Finds a payment for a given product
     * 
     * @param db
     *            {@link SQLiteDatabase} database
     * @param serviceId
     *            service id
     * @param name
     *            product name
     * @param userId
     *            user id
     * @return {@link PaymentMessage}
     */
    public static final PaymentMessage findByProduct(final SQLiteDatabase db,
            final String serviceId, final String name, final String userId) {
        // Only product type 1 rows for this service and user match, ordered by created_at
        // ascending, so each pass below picks the oldest match.
        final List messages = queryMessages(db,
                "product = ? AND product_type = ? AND service_id = ? AND user_id = ?",
                new String[] {
                MoAction.sanitize(name),
                "1",
                serviceId, userId }, "created_at");
        // The first pass returns the oldest confirmed payment (status 2). Rows with status 3 or 0
        // are never returned, so a product whose only rows failed gives null.
        if (messages.size() > 0) {
            // prefer confirmed payments
            for (final Iterator iter = messages.iterator(); iter.hasNext();) {
                final PaymentMessage message = (PaymentMessage) iter.next();
                if (message.billingStatus == 2) {
                    return message;
                }
            }
            // Falls back to the oldest payment still waiting for confirmation (status 1).
            for (final Iterator iter = messages.iterator(); iter.hasNext();) {
                final PaymentMessage message = (PaymentMessage) iter.next();
                if (message.billingStatus == 1) {
                    return message;
                }
            }
        }

        return null;
    }

    /**
     * Sends the status broadcast; without a configured permission it is
     * delivered only to the host application
     * 
     * @param ctx
     *            {@link Context} context
     * @param intent
     *            {@link Intent} status intent
     * @param permission
     *            receiver permission
     */
    private static void sendStatusBroadcast(final Context ctx,
            final Intent intent, final String permission) {
        // With no stored permission, the intent is limited to this app's package; otherwise any
        // receiver holding that permission can receive it.
        if (TextUtils.isEmpty(permission)) {
            intent.setPackage(ctx.getPackageName());
        }
        ctx.sendOrderedBroadcast(intent, permission);
    }

    /**
     * Broadcasts a payment status change with status 0 for the given product
     * 
     * @param ctx
     *            {@link Context} context
     * @param serviceId
     *            service id
     * @param productName
     *            product name
     * @param productType
     *            product type
     */
    public static final void sendPaymentBroadcast(final Context ctx,
            final String serviceId, final String productName,
            final int productType) {

        // When MpUtils reports broadcasts as disabled, nothing is sent and no preferences are
        // read.
        if (!MpUtils.isPaymentBroadcastEnabled(ctx)) {
            return;
        }
        // The receiver permission comes from private preferences; the empty default selects
        // package-only delivery in sendStatusBroadcast.
        final SharedPreferences prefs = ctx.getSharedPreferences(
                "com.fortumo.android.PREFS", Context.MODE_PRIVATE);
        final String permission = prefs.getString("broadcast_permission",
                "");

        final Intent intent = new Intent("mp.info.PAYMENT_STATUS_CHANGED");
        final Bundle extras = new Bundle();
        // Sends fixed values, status 0 and message id "-1", instead of a stored row's values, and
        // takes the user id from MoAction rather than from a message.
        extras.putInt("billing_status",
                0);
        extras.putString("service_id", serviceId);
        extras.putString("product_name", productName);
        extras.putInt("product_type", productType);
        extras.putString("message_id", "-1");
        extras.putString("user_id", MoAction.getUserId(ctx));
        intent.putExtras(extras);
        sendStatusBroadcast(ctx, intent, permission);
    }

    /**
     * Sets billing status for payment
     * 
     * @param billingStatus
     *            billing status
     */
    public final void setBillingStatus(final int billingStatus) {
        // Changes only the field; PendingMessages.notifyStatusChanged follows this with save and
        // then broadcastStatusChange.
        this.billingStatus = billingStatus;
    }

    /**
     * Broadcasts payment status change to host application
     * 
     * @param ctx
     *            {@link Context} context
     */
    public final void broadcastStatusChange(final Context ctx) {

        // The disabled check runs before taking the lock, so a disabled state never updates
        // lastBroadcastStatus.
        if (!MpUtils.isPaymentBroadcastEnabled(ctx)) {
            return;
        }
        // Each instance has its own lock and its own record of the last status sent. Setting
        // status 1 and broadcasting twice sends once; changing it to 2 sends again. A second
        // instance loaded for the same row starts at -1 and sends its own broadcast.
        synchronized (lock) {

            if (lastBroadcastStatus != billingStatus) {
                final SharedPreferences prefs = ctx.getSharedPreferences(
                        "com.fortumo.android.PREFS", Context.MODE_PRIVATE);
                final String permission = prefs.getString(
                        "broadcast_permission", "");

                final Intent intent = new Intent("mp.info.PAYMENT_STATUS_CHANGED");
                final Bundle extras = new Bundle();
                extras.putInt("billing_status", billingStatus);
                extras.putString("service_id", serviceId);
                extras.putString("product_name", product);
                extras.putInt("product_type", productType);
                extras.putString("credit_amount", creditAmount);
                extras.putString("credit_name", creditName);
                // The row id as text, which is "-1" for a message that was never saved.
                extras.putString("message_id", String.valueOf(id));
                extras.putString("payment_code", paymentCode);
                extras.putString("price_amount", priceAmount);
                extras.putString("price_currency",
                        priceCurrency);
                extras.putString("user_id", userId);

                intent.putExtras(extras);
                sendStatusBroadcast(ctx, intent, permission);

                // Recorded after sending and inside the lock, so concurrent calls on one instance
                // send each status once.
                lastBroadcastStatus = billingStatus;
            }
        }
    }

    /**
     * Sets payment code
     * 
     * @param paymentCode
     *            payment code
     */
    public final void setPaymentCode(final String paymentCode) {
        this.paymentCode = paymentCode;
    }

    /**
     * Validates payment
     * 
     * @return true, if payments is valid. False - otherwise.
     */
    public final boolean isValid() {
        // The fields are checked in order and only the first missing one is reported to
        // ErrorReporter.
        String error = null;
        if (TextUtils.isEmpty(serviceId)) {
            error = "serviceId missing from Message";
        }
        else if (TextUtils.isEmpty(appId)) {
            error = "inAppSecret missing from Message";
        }
        else if (TextUtils.isEmpty(userId)) {
            error = "userId missing from Message";
        }
        if (error != null) {
            ErrorReporter.error(error);
            return false;
        }
        return true;
    }

    /**
     * Gets payment id
     * 
     * @return payment id
     */
    public final long getId() {
        return id;
    }

    /**
     * Sets credit name
     * 
     * @param creditName
     *            credit name
     */
    protected final void setCreditName(final String creditName) {
        this.creditName = creditName;
    }

    /**
     * Saves current message to database
     * 
     * @param db
     *            {@link SQLiteDatabase} database connection
     * @return true, if message was saved. False - otherwise.
     */
    public final boolean save(final SQLiteDatabase db) {
        // A closed database returns false without touching the message, including its id and
        // updatedAt.
        if (!db.isOpen()) {
            return false;
        }
        // isSaved means the id is not -1, so a new message is inserted and any later save goes
        // through update.
        if (!isSaved()) {
            // message is not yet saved
            ContentValues values = new ContentValues();
            values.put("service_id", serviceId);
            values.put("app_id", appId);
            values.put("user_id", userId);
            values.put("shortcode", shortcode);
            values.put("keyword", keyword);
            values.put("pricecode", pricecode);
            values.put("product", product);
            values.put("service_name", serviceName);
            values.put("billing_status", billingStatus);
            values.put("optin_status", optinStatus);
            values.put("optin_keyword", optinKeyword);
            values.put("optin_shortcode", optinShortcode);
            values.put("optin_mtpattern", optinMtPattern);
            values.put("optin_mopattern", optinMoPattern);
            values.put("created_at", createdAt);
            // The timestamp is set in memory before the write, so the object matches what it sends
            // to the database.
            updatedAt = System.currentTimeMillis();
            values.put("updated_at", updatedAt);
            values.put("product_type", productType);
            values.put("credit_name", creditName);
            values.put("credit_amount", creditAmount);
            values.put("price_currency", priceCurrency);
            values.put("price_amount", priceAmount);
            values.put("confirm_pattern", confirmPattern);
            values.put("failed_pattern", failedPattern);
            values.put("sku", sku);
            values.put("request_id", paymentCode);
            // SQLiteDatabase.insert returns the new row id, or -1 on failure; -1 leaves isSaved
            // false, so the next save tries to insert again.
            id = db.insert("messages", null, values);
            // without a payment code, build one from creation time and row id
            if (TextUtils.isEmpty(paymentCode)) {
                // The generated code is set only in memory after the insert, so the row's
                // request_id stays empty until a later update writes it; in the meantime
                // queryMessages rebuilds the same value on read.
                paymentCode = String.valueOf(createdAt) + "a" + id;
            }
            return isSaved();
        }
        // Already saved, so the row is rewritten by id.
        return update(db);
    }

    /**
     * Gets short code
     * 
     * @return short code
     */
    public final String getShortcode() {
        return shortcode;
    }

    /**
     * Sets credits amount
     * 
     * @param creditAmount
     *            credits amount
     */
    protected final void setCreditAmount(final String creditAmount) {
        this.creditAmount = creditAmount;
    }

    /**
     * Updates message status
     * 
     * @param db
     *            {@link SQLiteDatabase} database connection
     * @return true, if message was updated. False - otherwise.
     */
    public final boolean update(final SQLiteDatabase db) {

        if (!db.isOpen()) {
            return false;
        }
        // Writes every column, not just the status, so any field changed in memory since loading
        // is saved too.
        ContentValues values = new ContentValues();
        values.put("service_id", serviceId);
        values.put("app_id", appId);
        values.put("user_id", userId);
        values.put("shortcode", shortcode);
        values.put("keyword", keyword);
        values.put("pricecode", pricecode);
        values.put("product", product);
        values.put("service_name", serviceName);
        values.put("billing_status", billingStatus);
        values.put("optin_status", optinStatus);
        values.put("optin_keyword", optinKeyword);
        values.put("optin_shortcode", optinShortcode);
        values.put("optin_mtpattern", optinMtPattern);
        values.put("optin_mopattern", optinMoPattern);
        values.put("created_at", createdAt);
        updatedAt = System.currentTimeMillis();
        values.put("updated_at", updatedAt);
        values.put("product_type", productType);
        values.put("credit_name", creditName);
        values.put("credit_amount", creditAmount);
        values.put("price_currency", priceCurrency);
        values.put("price_amount", priceAmount);
        values.put("confirm_pattern", confirmPattern);
        values.put("failed_pattern", failedPattern);
        values.put("sku", sku);
        values.put("request_id", paymentCode);

        // Matches by row id only; an unsaved message with id -1 matches no row and returns false.
        final int updatedRows = db.update("messages", values,
                "id = ? ", new String[] { String
                        .valueOf(id) });
        return updatedRows > 0;
    }

    /**
     * Gets product name
     * 
     * @return product name
     */
    public final String getProduct() {
        return product;
    }

    /**
     * Sets price currency
     * 
     * @param priceCurrency
     *            price currency
     */
    public final void setPriceCurrency(final String priceCurrency) {
        this.priceCurrency = priceCurrency;
    }

    /**
     * Gets status
     * 
     * @return status (1 - not confirmed, 2 - confirmed, 3 - billing failed)
     */
    public final int getBillingStatus() {
        return billingStatus;
    }

    /**
     * Sets payment price amount
     * 
     * @param priceAmount
     *            price amount
     */
    public final void setPriceAmount(final String priceAmount) {
        this.priceAmount = priceAmount;
    }

    /**
     * Gets service id
     * 
     * @return service id
     */
    public final String getServiceId() {
        return serviceId;
    }

    /**
     * Sets callback data
     * 
     * @param callbackData
     *            callback data
     */
    public final void setCallbackData(final String callbackData) {
        this.callbackData = callbackData;
    }

    /**
     * Gets price code
     * 
     * @return price code
     */
    public final String getPricecode() {
        return pricecode;
    }

    /**
     * Describes payment parameters
     * 
     * @param credits
     *            credits
     * @return payment description
     */
    public final String describe(final String credits) {
        // Joins the fields with single spaces. Null keyword, user id, payment code or pricecode
        // print as "null", and an empty sku or product is written as "null" as well.
        final StringBuilder builder = new StringBuilder();
        builder.append(keyword).append(" ");
        builder.append(serviceId).append(" ");
        builder.append(userId).append(" ");
        builder.append(TextUtils.isEmpty(sku) ? "null" : sku).append(" ");
        builder.append(TextUtils.isEmpty(product) ? "null" : product).append(
                " ");
        builder.append(paymentCode).append(" ");
        builder.append(pricecode);
        // Example: multiplier 1.5 appends " m150", and credits "10" then adds "C10" with no space,
        // giving "... P m150C10". With multiplier 1 and credits "10" the end is "... P C10"; with
        // null credits the text ends at the pricecode.
        if (multiplier != 1) {
            builder.append(" m").append(Math.round(multiplier * 100));
        }
        else if (credits != null) {
            builder.append(" ");
        }
        if (credits != null) {
            builder.append("C").append(credits);
        }
        return builder.toString();
    }

    /**
     * Gets user id
     * 
     * @return user id
     */
    public final String getUserId() {
        return userId;
    }

    /**
     * Handles optin replay
     * 
     * @param text
     *            optin text
     */
    public final void onOptinReply(final String text) {
        // Acts only on status 1 or 3 and ends at 2, so a repeated reply for the same message sends
        // nothing more. The caller must save afterwards, as PendingMessages.storeOptinReply does.
        if (optinStatus == 1
                || optinStatus == 3) {

            String keyword = optinKeyword;

            // find takes the first match anywhere in the text, not a full match: the pattern "\d+"
            // on "code 1234 ok" sends "1234". If nothing matches, the configured opt-in keyword is
            // sent.
            if (!TextUtils.isEmpty(optinMoPattern)) {
                try {
                    final Pattern pattern = Pattern.compile(optinMoPattern);
                    final Matcher m = pattern.matcher(text);
                    if (m.find()) {
                        final String result = m.group();
                        keyword = result;
                    }
                }
                catch (final PatternSyntaxException e) {
                    // invalid pattern, keep the opt-in keyword
                }
                catch (final Exception e) {
                    // no match, keep the opt-in keyword
                }
            }

            // The opt-in answer goes to the opt-in shortcode, not to the payment shortcode.
            MoAction.sendSms(optinShortcode, keyword, null);
            optinStatus = 2;
        }
    }

    /**
     * Gets application id
     * 
     * @return application id
     */
    public final String getAppId() {
        return appId;
    }

    /**
     * Updates message status by payload
     * 
     * @param payload
     *            payload
     * @return true, if the status was changed
     */
    public final boolean updateStatusFromReply(final String payload) {
        // Statuses 2 and 3 are final: no payload changes them and the result is false.
        if (billingStatus == 2) {
            return false;
        }
        if (billingStatus == 3) {
            return false;
        }
        // Payloads are compared without regard to case. Any recognized payload returns true, even
        // NOTCONFIRMED on a message already at status 1; a message at status 0 can move to any of
        // the three.
        if ("CONFIRMED".equalsIgnoreCase(payload)) {
            billingStatus = 2;
        }
        else if ("BILLFAIL".equalsIgnoreCase(payload)) {
            billingStatus = 3;
        }
        else if ("NOTCONFIRMED".equalsIgnoreCase(payload)) {
            billingStatus = 1;
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Gets opt-in status
     * 
     * @return opt-in status
     */
    public final int getOptinStatus() {
        return optinStatus;
    }

    /**
     * Gets Opt-in MT pattern
     * 
     * @return Opt-in MT pattern
     */
    public final String getOptinMtPattern() {
        return optinMtPattern;
    }

    /**
     * Gets payment code
     * 
     * @return payment code
     */
    public final String getPaymentCode() {
        return paymentCode;
    }

    /**
     * Gets creation time
     * 
     * @return creation time
     */
    public final long getCreatedAt() {
        return createdAt;
    }

    /**
     * Gets credit's name
     * 
     * @return credit's name
     */
    public final String getCreditName() {
        return creditName;
    }

    /**
     * Gets credits amount
     * 
     * @return credits amount
     */
    public final String getCreditAmount() {
        return creditAmount;
    }

    /**
     * Gets price currency
     * 
     * @return price currency
     */
    public final String getPriceCurrency() {
        return priceCurrency;
    }

    /**
     * Gets price amount
     * 
     * @return price amount
     */
    public final String getPriceAmount() {
        return priceAmount;
    }

    /**
     * Gets callback data
     * 
     * @return callback data
     */
    public final String getCallbackData() {
        return callbackData;
    }

    /**
     * Checks whether payment was saved successfully
     * 
     * @return true, if payment was saved successfully
     */
    public final boolean isSaved() {
        // The id stays -1 from construction until an insert succeeds.
        return id != -1;
    }

    /**
     * Computes short code
     * 
     * @return short code
     */
    public final String computeShortCode() {
        // The hash covers service id, user id, payment code and app id joined as text, with null
        // fields written as "null". It is reduced modulo 100000 to a value from 0 to 99999. The
        // code depends on the payment code, so it has to be computed after save or loading has
        // fixed that value. rebuildQueue stores the result as a "confirm" key, and confirm() then
        // looks it up.
        BigInteger result = MoAction.md5Digest(
                serviceId + userId + paymentCode + appId).mod(MODULUS);
        String string = result.toString(10);
        // Left-pads to exactly five digits: a remainder of 42 becomes "00042".
        while (string.length() < 5) {
            string = "0" + string;
        }
        return string;
    }

    /**
     * Computes Pending payments short code
     * 
     * @return short code
     */
    public final String computeExtendedCode() {
        // Same scheme as computeShortCode, with pricecode inserted before the app id and an "e"
        // prefix, so a remainder of 7 yields "e00007". rebuildQueue stores it as an "error" key,
        // which reportError looks up.
        BigInteger result = MoAction.md5Digest(
                serviceId + userId + paymentCode + pricecode + appId)
                .mod(MODULUS);
        String string = result.toString(10);
        while (string.length() < 5) {
            string = "0" + string;
        }
        return "e" + string;
    }

    /**
     * Gets payment confirmation pattern
     * 
     * @return pattern
     */
    public final String getConfirmPattern() {
        return confirmPattern;
    }

    /**
     * Gets fail pattern
     * 
     * @return pattern
     */
    public final String getFailedPattern() {
        return failedPattern;
    }

    /**
     * Gets product type
     * 
     * @return product type
     */
    public final int getProductType() {
        return productType;
    }

    /**
     * Gets multiplier
     * 
     * @return multiplier
     */
    public final double getMultiplier() {
        return multiplier;
    }
}
