package billing.lib;

import java.io.IOException;
import java.io.InputStream;

import mp.lib.model.PaymentMessage;

/**
 * Reads the payments of one product (the list HistoryParser reads) and keeps a confirmed one.
 */
public final class PurchaseParser {
    private final String serviceId;
    private final String secret;
    private final String productId;
    private final String userId;

    public PurchaseParser(String serviceId, String secret, String productId, String userId) {
        this.serviceId = serviceId;
        this.secret = secret;
        this.productId = productId;
        this.userId = userId;
    }

    /**
     * The first confirmed payment, or null when there is none.
     */
    public PaymentMessage parse(InputStream in) throws IOException {
        for (PaymentMessage payment : HistoryParser.parse(in, serviceId, secret, userId, productId)) {
            if (payment.getBillingStatus() == 2) {
                return payment;
            }
        }
        return null;
    }
}
