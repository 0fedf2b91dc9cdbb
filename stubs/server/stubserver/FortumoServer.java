// Stand-in for the Fortumo payment servers a.fortumo.com and api.fortumo.com (a billing service:
// it answers unpaid). Services come from stubs/server/fortumo-services.json; a payment is paid only
// after a test's own call to markPaid.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FortumoServer {
    private static final String BUNDLE_VERSION = "1";

    /** Paid payments: service id, user id, product, payment code. */
    private static final List<String[]> PAID = new CopyOnWriteArrayList<>();
    /** The carrier billing requests, as "path?sorted params", for the tests to read. */
    public static final List<String> DCB_REQUESTS = new CopyOnWriteArrayList<>();

    static void register() {
        StubServer.host("a.fortumo.com", FortumoServer::handle);
        StubServer.host("api.fortumo.com", FortumoServer::handle);
    }

    /** A test's own call: the payment counts as paid from now on. */
    public static void markPaid(String serviceId, String userId, String product, String paymentCode) {
        PAID.add(new String[]{serviceId, userId, product, paymentCode});
    }

    /** While a test's own call holds it false, connections are dropped unanswered. */
    public static volatile boolean reachable = true;

    /** While a test's own call holds it false, prices are served with VAT to be added. */
    public static volatile boolean vatIncluded = true;

    public static void reset() {
        PAID.clear();
        DCB_REQUESTS.clear();
        reachable = true;
        vatIncluded = true;
    }

    private static void handle(HttpExchange exchange) throws Exception {
        if (!reachable) {
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        Map<String, String> query = StubServer.query(exchange);
        if (path.startsWith("/api/services/in-app-library/android/") && path.endsWith(".zip")) {
            bundle(exchange, parts[parts.length - 1].replace(".zip", ""), query);
        } else if (path.startsWith("/api/in-app-payments/confirm/") && parts.length == 8) {
            confirm(exchange, parts[4], parts[5], parts[6], parts[7]);
        } else if (path.startsWith("/api/in-app-payments/list-by-product/") && parts.length == 8) {
            listByProduct(exchange, parts[4], parts[5], parts[6], parts[7]);
        } else if (path.equals("/api/in-app-payments/history.xml")) {
            history(exchange, query);
        } else if (path.startsWith("/dcb/") && parts.length == 4) {
            carrierBilling(exchange, parts[2], parts[3], query);
        } else {
            StubServer.send(exchange, 404, "text/plain", "no such path");
        }
    }

    private static JSONObject service(String serviceId) throws Exception {
        JSONArray services = new JSONObject(StubServer.readData("fortumo-services.json")).getJSONArray("services");
        for (int i = 0; i < services.length(); i++) {
            if (services.getJSONObject(i).getString("id").equals(serviceId)) {
                return services.getJSONObject(i);
            }
        }
        return null;
    }

    /** md5 hex of the sorted key=value pairs (empty values left out when skipEmpty) and the secret. */
    private static String querySignature(Map<String, String> query, String secret, boolean skipEmpty) throws Exception {
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (!e.getKey().equals("sig") && !(skipEmpty && e.getValue().isEmpty())) {
                signed.append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return md5(signed.append(secret).toString());
    }

    private static void bundle(HttpExchange exchange, String serviceId, Map<String, String> query) throws Exception {
        JSONObject service = service(serviceId);
        if (service == null) {
            StubServer.send(exchange, 404, "text/plain", "unknown service");
        } else if (!querySignature(query, service.getString("secret"), false).equals(query.get("sig"))) {
            StubServer.send(exchange, 403, "text/plain", "wrong in-application secret");
        } else if (BUNDLE_VERSION.equals(query.get("bundleversion"))) {
            StubServer.send(exchange, 304, "application/octet-stream", new byte[0]);
        } else {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("xml/" + serviceId + ".xml"));
                out.write(serviceXml(service).getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
            exchange.getResponseHeaders().set("Fortumo-BundleVersion", BUNDLE_VERSION);
            StubServer.send(exchange, 200, "application/octet-stream", zip.toByteArray());
        }
    }

    private static String serviceXml(JSONObject service) throws Exception {
        String id = service.getString("id");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<mobile_inapp_response version=\"9.0\">\n<status code=\"0\" message=\"\"/>\n")
                .append("<widget enabled=\"false\"/>\n")
                .append("<service id=\"").append(id).append("\" isSandbox=\"false\" isSubscription=\"false\">\n")
                .append("<country virtual_credit_sales=\"false\" vat=\"20\" timeout=\"")
                .append(service.getInt("timeout")).append("\"/>\n<prices>\n");
        JSONArray prices = service.getJSONArray("prices");
        for (int i = 0; i < prices.length(); i++) {
            JSONObject price = prices.getJSONObject(i);
            xml.append("<price amount=\"").append(price.getString("amount")).append("\" currency=\"")
                    .append(price.getString("currency")).append("\" code=\"").append(price.getString("code"))
                    .append("\" vat_included=\"").append(vatIncluded).append("\" display=\"")
                    .append(price.getString("amount")).append(' ')
                    .append(price.getString("currency")).append("\">\n<message_profile shortcode=\"")
                    .append(price.getString("shortcode")).append("\" keyword=\"").append(price.getString("keyword"))
                    .append("\"/>\n<product name=\"").append(service.getString("product")).append("\"/>\n</price>\n");
        }
        xml.append("</prices>\n<operator billing_type=\"").append(service.getString("billing_type"))
                .append("\"><confirmation_text>Buy ").append(service.getString("product")).append(" for ")
                .append(prices.getJSONObject(0).getString("amount")).append(' ')
                .append(prices.getJSONObject(0).getString("currency")).append("?</confirmation_text></operator>\n")
                .append("<info_text><english>Charged to your phone bill.</english></info_text>\n")
                .append("<legal_text><english>You must be the bill payer.</english></legal_text>\n");
        if (service.getString("billing_type").equals("dcb")) {
            String base = "https://a.fortumo.com/dcb/" + id + "/";
            xml.append("<direct_carrier_billing>\n")
                    .append("<action type=\"http_request\" name=\"start\" url=\"").append(base)
                    .append("start\" method=\"GET\" response_type=\"0\"><param key=\"payment_code\" value=\"\"/>")
                    .append("<param key=\"sig\" value=\"\"/></action>\n")
                    .append("<action type=\"ui_dialog\"><text>Enter the PIN sent to your phone</text>")
                    .append("<input label=\"PIN\" param=\"pin\" value=\"\" pattern=\"[0-9]{4}\" error_label=\"4 digits\"/>")
                    .append("</action>\n")
                    .append("<action type=\"http_request\" name=\"confirm\" url=\"").append(base)
                    .append("confirm\" method=\"POST\" response_type=\"1\"><param key=\"payment_code\" value=\"\"/>")
                    .append("<param key=\"pin\" value=\"\"/><param key=\"sig\" value=\"\"/></action>\n")
                    .append("</direct_carrier_billing>\n");
        }
        return xml.append("</service>\n</mobile_inapp_response>\n").toString();
    }

    private static boolean paid(String serviceId, String userId, String product, String paymentCode) {
        for (String[] p : PAID) {
            if (p[0].equals(serviceId) && p[1].equals(userId) && (product == null || p[2].equals(product))
                    && (paymentCode == null || p[3].equals(paymentCode))) {
                return true;
            }
        }
        return false;
    }

    private static void confirm(HttpExchange exchange, String serviceId, String userId, String code, String sig)
            throws Exception {
        JSONObject service = service(serviceId);
        if (service == null || !md5(serviceId + userId + code + service.getString("secret")).equals(sig)) {
            StubServer.send(exchange, 200, "application/xml", "<response><status>SECERR</status></response>");
            return;
        }
        String status = paid(serviceId, userId, null, code) ? "CONFIRMED" : "NOTCONFIRMED";
        StubServer.send(exchange, 200, "application/xml", "<response><status>" + status + "</status></response>");
    }

    private static String paymentList(String serviceId, String userId, String product) {
        StringBuilder xml = new StringBuilder("<payments>");
        for (String[] p : PAID) {
            if (p[0].equals(serviceId) && p[1].equals(userId) && (product == null || p[2].equals(product))) {
                xml.append("<payment service_id=\"").append(p[0]).append("\" user_id=\"").append(p[1])
                        .append("\" product=\"").append(p[2]).append("\" payment_code=\"").append(p[3])
                        .append("\" status=\"CONFIRMED\" created_at=\"").append(System.currentTimeMillis())
                        .append("\"/>");
            }
        }
        return xml.append("</payments>").toString();
    }

    private static void listByProduct(HttpExchange exchange, String serviceId, String userId, String product,
            String sig) throws Exception {
        JSONObject service = service(serviceId);
        if (service == null || !md5(serviceId + userId + product + service.getString("secret")).equals(sig)) {
            StubServer.send(exchange, 403, "text/plain", "bad signature");
        } else {
            StubServer.send(exchange, 200, "application/xml", paymentList(serviceId, userId, product));
        }
    }

    private static void history(HttpExchange exchange, Map<String, String> query) throws Exception {
        JSONObject service = service(String.valueOf(query.get("service_id")));
        if (service == null || !querySignature(query, service.getString("secret"), false).equals(query.get("sig"))) {
            StubServer.send(exchange, 403, "text/plain", "bad signature");
        } else {
            StubServer.send(exchange, 200, "application/xml",
                    paymentList(query.get("service_id"), query.get("user_id"), null));
        }
    }

    /** The carrier billing action URLs named in the service XML: start, then confirm with the PIN. */
    private static void carrierBilling(HttpExchange exchange, String serviceId, String step, Map<String, String> query)
            throws Exception {
        JSONObject service = service(serviceId);
        if (service == null || !querySignature(query, service.getString("secret"), true).equals(query.get("sig"))) {
            StubServer.send(exchange, 403, "text/plain", "bad signature");
            return;
        }
        DCB_REQUESTS.add(step + "?" + query);
        if (step.equals("start")) {
            StubServer.send(exchange, 200, "text/plain", "started");
        } else {
            String code = query.get("payment_code");
            String status = paid(serviceId, String.valueOf(query.get("user_id")), null, code) ? "CONFIRMED" : "NOTCONFIRMED";
            StubServer.send(exchange, 200, "application/xml", "<payment_status><status>" + status
                    + "</status><payment_code>" + code + "</payment_code></payment_status>");
        }
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        String hex = new BigInteger(1, digest).toString(16);
        while (hex.length() < 32) {
            hex = "0" + hex;
        }
        return hex;
    }
}
