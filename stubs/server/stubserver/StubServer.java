// Stand-in servers for the tests and the start: one in-process server on 127.0.0.1:443 (TLS, with
// stubs/server/keystore.p12, whose certificate names every stand-in host) and :80, routing each
// request by its Host header. stubs/hosts points the hosts at this machine. The servers answer from
// their data files; only a test's own call changes what they hold.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final Map<String, Handler> HOSTS = new ConcurrentHashMap<>();
    private static HttpsServer https;
    private static HttpServer http;

    /**
     * Starts the servers once per test JVM and registers every stand-in host.
     */
    public static synchronized void start() throws Exception {
        if (https != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/keystore.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", StubServer::route);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        FortumoServer.register();
        ConfigServer.register();
        PlacesServer.register();
        ReviewsServer.register();
        SiteServer.register();
        // The first TLS connection sets up the JVM's TLS classes; under Robolectric that must
        // happen on the starting thread rather than on an app's worker thread.
        ((HttpURLConnection) new URL("https://localhost/").openConnection()).getResponseCode();
    }

    /** Answers the requests for one host. */
    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    static void host(String name, Handler handler) {
        HOSTS.put(name, handler);
    }

    private static void route(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        Handler handler = HOSTS.get(host);
        try {
            if (handler == null) {
                send(exchange, 404, "text/plain", "unknown host " + host);
            } else {
                handler.handle(exchange);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** The query parameters, decoded, sorted by name as the signing rules want them. */
    static Map<String, String> query(HttpExchange exchange) {
        return form(exchange.getRequestURI().getRawQuery());
    }

    /** The fields of a URL-encoded query or form body. */
    static Map<String, String> form(String query) {
        Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        return params;
    }

    static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toString("UTF-8");
    }

    static String readData(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/server", file)), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        send(exchange, code, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
