// Stand-in for the app's reviews server reviews.example: keeps the reviews per place, seeded from
// stubs/server/reviews.json. GET /reviews/v2/<placeId> lists a place's reviews; POST set/ adds one
// and answers its new id, update/ changes and delete/ removes the review of that id when the
// device id is the one it was written with. Dates are in seconds, as the app's Review reads them.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReviewsServer {
    private static final String[] FIELDS = {"deviceId", "placeId", "placeName", "placeCountry", "authorName",
            "reviewText", "ratingDecore", "ratingService", "ratingFood", "ratingCost"};
    private static final AtomicLong IDS = new AtomicLong(1000);
    private static JSONArray reviews;

    static void register() {
        StubServer.host("reviews.example", ReviewsServer::handle);
    }

    /** Forgets the reviews written since, holding those of the data file again. */
    public static synchronized void reset() throws Exception {
        reviews = new JSONArray(StubServer.readData("reviews.json"));
    }

    /** The reviews the server holds now. */
    public static synchronized JSONArray held() throws Exception {
        if (reviews == null) {
            reset();
        }
        return new JSONArray(reviews.toString());
    }

    private static synchronized void handle(HttpExchange exchange) throws Exception {
        if (reviews == null) {
            reset();
        }
        String path = exchange.getRequestURI().getPath();
        String name = path.substring("/reviews/v2/".length()).replace("/", "");
        if (exchange.getRequestMethod().equals("GET")) {
            JSONArray found = new JSONArray();
            for (int i = 0; i < reviews.length(); i++) {
                if (reviews.getJSONObject(i).getString("placeId").equals(name)) {
                    found.put(reviews.getJSONObject(i));
                }
            }
            StubServer.send(exchange, 200, "application/json", found.toString());
            return;
        }
        Map<String, String> form = StubServer.form(StubServer.body(exchange));
        long now = System.currentTimeMillis() / 1000;
        if (name.equals("set")) {
            JSONObject review = new JSONObject().put("id", IDS.incrementAndGet()).put("createdDate", now);
            copy(form, review);
            reviews.put(review);
            StubServer.send(exchange, 200, "text/plain", String.valueOf(review.getLong("id")));
            return;
        }
        int index = indexOf(form.get("reviewId"), form.get("deviceId"));
        if (index < 0 || !(name.equals("update") || name.equals("delete"))) {
            StubServer.send(exchange, 404, "text/plain", "no such review");
        } else if (name.equals("update")) {
            copy(form, reviews.getJSONObject(index).put("updatedDate", now));
            StubServer.send(exchange, 200, "text/plain", "ok");
        } else {
            reviews.remove(index);
            StubServer.send(exchange, 200, "text/plain", "ok");
        }
    }

    private static void copy(Map<String, String> form, JSONObject review) throws Exception {
        for (String field : FIELDS) {
            if (form.containsKey(field)) {
                review.put(field, field.startsWith("rating") ? (Object) Long.parseLong(form.get(field)) : form.get(field));
            }
        }
    }

    private static int indexOf(String id, String deviceId) throws Exception {
        for (int i = 0; i < reviews.length(); i++) {
            JSONObject review = reviews.getJSONObject(i);
            if (String.valueOf(review.getLong("id")).equals(id) && review.getString("deviceId").equals(deviceId)) {
                return i;
            }
        }
        return -1;
    }
}
