package billing.lib;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import mp.lib.model.PaymentMessage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads a list of payments, as history.xml and list-by-product answer it:
 * <pre>
 * &lt;payments&gt;
 *     &lt;payment service_id="" user_id="" product="" payment_code="" status="CONFIRMED|BILLFAIL|NOTCONFIRMED"
 *         price_amount="" price_currency="" created_at="millis"/&gt;
 * &lt;/payments&gt;
 * </pre>
 */
public final class HistoryParser {

    public List<PaymentMessage> parse(InputStream in) throws IOException {
        return parse(in, null, "", null, null);
    }

    /**
     * Values given here stand in for attributes a payment leaves out.
     */
    static List<PaymentMessage> parse(InputStream in, String serviceId, String secret, String userId,
            String product) throws IOException {
        List<PaymentMessage> payments = new ArrayList<>();
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !parser.getName().equalsIgnoreCase("payment")) {
                    continue;
                }
                PaymentMessage payment = new PaymentMessage.Builder(
                        attribute(parser, "service_id", serviceId), secret,
                        MoAction.parseLongAttribute(parser, "created_at"))
                        .withUserId(attribute(parser, "user_id", userId))
                        .withProduct(attribute(parser, "product", product), 1)
                        .withPrice(parser.getAttributeValue(null, "price_amount"),
                                parser.getAttributeValue(null, "price_currency"))
                        .build();
                payment.setPaymentCode(parser.getAttributeValue(null, "payment_code"));
                payment.updateStatusFromReply(parser.getAttributeValue(null, "status"));
                payments.add(payment);
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        return payments;
    }

    private static String attribute(XmlPullParser parser, String name, String fallback) {
        String value = parser.getAttributeValue(null, name);
        return value != null ? value : fallback;
    }
}
