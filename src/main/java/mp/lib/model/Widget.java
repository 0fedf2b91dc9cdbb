package mp.lib.model;

/**
 * The web payment widget: the server turns it on, and a device without a ready SIM then pays
 * through the web flow instead of the operator's.
 */
public final class Widget {

    public static boolean enabled = false;

    /**
     * A service for the web flow (flow type 3), with no operator prices.
     */
    public static PaymentService createService(String serviceId, String inAppSecret) {
        PaymentService service = new PaymentService(serviceId, inAppSecret);
        service.setDcbMode(3);
        return service;
    }
}
