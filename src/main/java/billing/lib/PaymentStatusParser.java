package billing.lib;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import mp.lib.model.PaymentMessage;
import mp.lib.model.PaymentService;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads a carrier billing reply into the message, with the tags PaymentStatusPoller reads and a
 * payment code the server may give:
 * <pre>
 * &lt;payment_status&gt;&lt;status&gt;CONFIRMED|BILLFAIL|NOTCONFIRMED&lt;/status&gt;
 *     &lt;payment_code&gt;...&lt;/payment_code&gt;&lt;cost&gt;...&lt;/cost&gt;&lt;currency&gt;...&lt;/currency&gt;&lt;/payment_status&gt;
 * </pre>
 */
public final class PaymentStatusParser {
    private final PaymentMessage message;
    private String paymentCode;

    public PaymentStatusParser(Context context, PaymentService service, PaymentMessage message) {
        this.message = message;
    }

    public void parse(InputStream in) throws IOException {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equalsIgnoreCase("status")) {
                    String status = parser.nextText();
                    if (!message.updateStatusFromReply(status) && message.getBillingStatus() < 2) {
                        throw new ServiceException(true, 8, "Payment status " + status);
                    }
                } else if (name.equalsIgnoreCase("payment_code")) {
                    paymentCode = parser.nextText();
                } else if (name.equalsIgnoreCase("cost")) {
                    String cost = parser.nextText();
                    if (!TextUtils.isEmpty(cost)) {
                        message.setPriceAmount(cost);
                    }
                } else if (name.equalsIgnoreCase("currency")) {
                    String currency = parser.nextText();
                    if (!TextUtils.isEmpty(currency)) {
                        message.setPriceCurrency(currency);
                    }
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    public String getPaymentCode() {
        return paymentCode;
    }
}
