// Stand-in for the app's own servers. places-service.example: GET services answers the flags of
// stubs/server/places-service.json, GET promotion_links the texts of promotion-links.json; POST
// statistic/<action> and search/set/ are kept in STATISTICS and SEARCHES. places-backend.example:
// POST feedback/add/ over TLS is kept in FEEDBACK. The Google API key (key/get) is sent AES-encrypted with a
// key that is hidden in this tree, so it is not served.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConfigServer {
    /** Each kept post: its path's last part, then its form fields. */
    public static final List<Map<String, String>> STATISTICS = new CopyOnWriteArrayList<>();
    public static final List<Map<String, String>> SEARCHES = new CopyOnWriteArrayList<>();
    public static final List<Map<String, String>> FEEDBACK = new CopyOnWriteArrayList<>();

    static void register() {
        StubServer.host("places-service.example", ConfigServer::handle);
        StubServer.host("places-backend.example", exchange -> {
            if (exchange instanceof HttpsExchange) {
                keep(exchange, "/feedback/add/", FEEDBACK);
            } else {
                StubServer.send(exchange, 403, "text/plain", "TLS only");
            }
        });
    }

    private static void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/services")) {
            StubServer.send(exchange, 200, "application/json", StubServer.readData("places-service.json"));
        } else if (path.equals("/promotion_links")) {
            StubServer.send(exchange, 200, "application/json", StubServer.readData("promotion-links.json"));
        } else if (path.startsWith("/statistic/")) {
            keep(exchange, path, STATISTICS);
        } else {
            keep(exchange, "/search/set/", SEARCHES);
        }
    }

    private static void keep(HttpExchange exchange, String path, List<Map<String, String>> into) throws Exception {
        String actual = exchange.getRequestURI().getPath();
        if (!exchange.getRequestMethod().equals("POST") || !actual.startsWith(path)) {
            StubServer.send(exchange, 404, "text/plain", "no such path");
            return;
        }
        Map<String, String> form = StubServer.form(StubServer.body(exchange));
        form.put("action", actual.substring(actual.lastIndexOf('/', actual.length() - 2) + 1).replace("/", ""));
        into.add(form);
        StubServer.send(exchange, 200, "text/plain", "ok");
    }
}
