/*
 * Confirms an in-app payment by requesting a remote confirm endpoint and applying the XML reply to
 * a stored PaymentMessage. poll builds a GET URL from the payment's ids and a digest, then sends
 * it with a 5000 ms retry interval. handleResponse applies status, phone, cost and currency tags,
 * saves changes to the database and throws IOException on error codes or when no final status was
 * reached. deliver then hands the payment to the callback. poll sets the payment, callback and
 * detailed fields that both later steps read.
 */
package billing.lib;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import mp.lib.model.PaymentMessage;
import mp.Statistics;

public final class PaymentStatusPoller extends HttpClient {

    private PaymentMessage payment;
    private PaymentCallback callback;
    private SQLiteDatabase database;
    private boolean finished;
    private boolean detailed;

    public interface PaymentCallback {
        void onPayment(PaymentMessage payment);
    }

    public PaymentStatusPoller(SQLiteDatabase database) {
        super();
        this.database = database;
        finished = false;
        detailed = false;
    }

    /**
     * Runs with no callback, on the fast path, with a retry count of 1 and without detail tags, so
     * only status and phone are read.
     */
    public final void start(PaymentMessage payment) {
        poll(payment, null, true, 1, false);
    }

    public final void poll(PaymentMessage payment, PaymentCallback callback, boolean fast, int retryCount, boolean isDetailed) {
        if (payment == null) {
            return;
        }
        this.payment = payment;
        this.callback = callback;
        detailed = isDetailed;
        // The digest of service id, user id, payment code and app id becomes the last path
        // segment, after the code.
        String digest = joinParts(this.payment.getServiceId(), this.payment.getUserId(),
                                this.payment.getPaymentCode(), this.payment.getAppId());

        Uri.Builder builder = parseUri("https://a.fortumo.com/");
        builder.appendPath("api");
        builder.appendPath("in-app-payments");
        builder.appendPath("confirm");
        builder.appendPath(this.payment.getServiceId());
        builder.appendPath(this.payment.getUserId());
        builder.appendPath(this.payment.getPaymentCode());
        builder.appendPath(digest);

        String uri = builder.build().toString();

        HttpRequest request = new HttpRequestBuilder().useGet().setUrl(uri)
                .setRetryInterval(5000)
                .setRetries(retryCount)
                .addHeader("Accept", "application/xml")
                .build();
        // fast selects execute, otherwise executeAsync; retryCount is passed to the request
        // builder unchanged.
        if (fast) {
            execute(request);
        } else {
            executeAsync(request);
        }
    }

    public final void setFinished(boolean value) {
        finished = value;
    }

    @Override
    protected final void handleResponse(HttpResponse response) throws IOException {
        super.handleResponse(response);
        String name = null;

        // If finished was already set, by an earlier reply or by setFinished, and the stored
        // status is 2 or 3, the reply is ignored without parsing.
        int localBillingStatus = payment.getBillingStatus();
        if (finished && (localBillingStatus == 2
                || localBillingStatus == 3)) {
            return;
        }

        if (response == null || response.getStatusCode() != 200
                || response.getStream() == null) {
            throw new IOException();
        }

        try {
            XmlPullParser parser = XmlPullParserFactory
                    .newInstance()
                    .newPullParser();
            parser.setInput(response.getStream(), null);

            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    name = parser.getName();
                    if (name.equalsIgnoreCase("status")) {
                        // check it's only status tag, not phone_status
                        String status = parser.nextText();
                        // Any of these reply codes aborts with IOException before the payment is
                        // touched, e.g. a status of NOTCONFIRMED fails the attempt.
                        String[] errors = { "SECERR", "NOREQ", "NOTCONFIRMED" };
                        if (Arrays.asList(errors).contains(status)) {
                            throw new IOException();
                        }

                        // A payment already at status 2 is not changed by later replies; finished
                        // becomes true only when updateStatusFromReply accepts the text and the
                        // row is saved.
                        if (localBillingStatus != 2){
                            if (payment.updateStatusFromReply(status)) {
                                payment.update(database);
                                finished = true;
                            }
                        }
                    } else if (name.equalsIgnoreCase("phone")) {
                        String phone = parser.nextText();
                        if (!TextUtils.isEmpty(phone)) {
                            Statistics.addParam("phone number", phone);
                        }
                        // Returning here still closes the stream in finally but skips the final
                        // finished check, so a non-detailed poll stops at the phone tag once the
                        // status is 2 or 3.
                        if (!detailed && (payment.getBillingStatus() == 2 || payment.getBillingStatus() == 3)) {
                            return;
                        }
                    } else if (detailed) {
                        if (name.equalsIgnoreCase("cost")) {
                            String text = parser.nextText();
                            if (!TextUtils.isEmpty(text)) {
                                payment.setPriceAmount(text);
                                payment.update(database);
                            }
                        } else if (name.equalsIgnoreCase("currency")) {
                            String text = parser.nextText();
                            if (!TextUtils.isEmpty(text)) {
                                payment.setPriceCurrency(text);
                                payment.update(database);
                            }
                        }
                    }
                }
                event = parser.next();
            }
        } catch (IOException e) {
            // IOExceptions propagate as failures, while parser or other errors are only logged and
            // fall through to the finished check.
            throw e;
        } catch (Exception e) {
            ErrorReporter.logError(e);
        } finally {
            if (response.getStream() != null) {
                response.getStream().close();
            }
        }
        // a reply that did not set a final status is reported as a failure
        if (!finished) {
            throw new IOException();
        }
    }

    @Override
    protected final void deliver(HttpResponse response) {
        try {

            // The callback runs when the response carries no exception, or on every outcome in
            // detailed mode; anything it throws is logged, not propagated.
            if (detailed || response.getException() == null) {
                // deliver response with payment details
                if (callback != null && payment != null) {
                    callback.onPayment(payment);
                }
            }
        } catch (Exception e) {
            ErrorReporter.logError(e);
        }
    }
}
