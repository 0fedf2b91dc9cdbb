// Stand-in for a restaurant's own web site, restaurant.example: serves the pages and files of
// stubs/server/restaurant-site (a home page that links its menu page, which links menu PDFs, and a
// second restaurant's page that links a menu PDF directly).
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

final class SiteServer {
    private static final Path ROOT = Paths.get("stubs/server/restaurant-site").toAbsolutePath().normalize();

    static void register() {
        StubServer.host("restaurant.example", SiteServer::handle);
    }

    private static void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Path file = ROOT.resolve(path.equals("/") ? "index.html" : path.substring(1)).normalize();
        if (!file.startsWith(ROOT) || !Files.isRegularFile(file)) {
            StubServer.send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
            return;
        }
        String type = file.toString().endsWith(".pdf") ? "application/pdf" : "text/html; charset=utf-8";
        StubServer.send(exchange, 200, type, Files.readAllBytes(file));
    }
}
