// Stand-in for the app's config server places-service.example: GET services answers the flags of
// stubs/server/places-service.json. The Google API key (key/get) is sent AES-encrypted with a key
// that is hidden in this tree, so it is not served; nor are promotion links.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

final class ConfigServer {

    static void register() {
        StubServer.host("places-service.example", ConfigServer::handle);
    }

    private static void handle(HttpExchange exchange) throws Exception {
        if (exchange.getRequestURI().getPath().equals("/services")) {
            StubServer.send(exchange, 200, "application/json", StubServer.readData("places-service.json"));
        } else {
            StubServer.send(exchange, 404, "text/plain", "no such path");
        }
    }
}
