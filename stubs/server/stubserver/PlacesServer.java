// Stand-in for maps.googleapis.com: Places autocomplete, details, nearby and text search (pages of
// twenty with next_page_token), photo, and Geocoding, all over the places of stubs/server/places.json.
// It answers in the JSON shapes that PlacesHelper, PlaceManager and SearchResultActivity read; the
// API key is not checked. An unknown place id gets the status that Places answers for one.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlacesServer {
    private static final int PAGE = 20;
    private static final Map<String, List<JSONObject>> PAGES = new ConcurrentHashMap<>();
    private static final AtomicInteger TOKENS = new AtomicInteger();
    private static List<JSONObject> places;

    static void register() {
        StubServer.host("maps.googleapis.com", PlacesServer::handle);
    }

    private static synchronized List<JSONObject> places() throws Exception {
        if (places == null) {
            JSONArray all = new JSONArray(StubServer.readData("places.json"));
            places = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) {
                places.add(all.getJSONObject(i));
            }
        }
        return places;
    }

    private static void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = StubServer.query(exchange);
        if (path.equals("/maps/api/place/photo")) {
            photo(exchange, q.get("photoreference"));
            return;
        }
        JSONObject answer;
        if (path.equals("/maps/api/place/autocomplete/json")) {
            answer = autocomplete(q);
        } else if (path.equals("/maps/api/place/details/json")) {
            answer = details(q.get("placeid"));
        } else if (path.equals("/maps/api/geocode/json")) {
            answer = geocode(q);
        } else if (path.equals("/maps/api/place/nearbysearch/json") || path.equals("/maps/api/place/textsearch/json")) {
            answer = search(q, path.contains("nearby"));
        } else {
            StubServer.send(exchange, 404, "text/plain", "no such path");
            return;
        }
        StubServer.send(exchange, 200, "application/json", answer.toString());
    }

    private static JSONObject autocomplete(Map<String, String> q) throws Exception {
        String input = q.getOrDefault("input", "").trim().toLowerCase();
        // autocomplete filters by "types"; Places ignores a "type" parameter here
        String type = q.get("types");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject place : places()) {
            if (!input.isEmpty() && description(place).toLowerCase().contains(input)
                    && (type == null || hasType(place, "establishment") == "establishment".equals(type))) {
                found.add(place);
            }
        }
        found.sort(byDistance(q.get("location")));
        JSONArray predictions = new JSONArray();
        for (JSONObject place : found.subList(0, Math.min(5, found.size()))) {
            predictions.put(new JSONObject().put("description", description(place))
                    .put("id", Integer.toHexString(place.getString("place_id").hashCode()))
                    .put("place_id", place.getString("place_id")).put("types", place.getJSONArray("types")));
        }
        return status(new JSONObject().put("predictions", predictions), predictions.length());
    }

    private static String description(JSONObject place) throws Exception {
        return hasType(place, "establishment")
                ? place.getString("name") + ", " + place.getString("vicinity") : place.getString("formatted_address");
    }

    private static boolean hasType(JSONObject place, String type) throws Exception {
        return place.getJSONArray("types").toString().contains("\"" + type + "\"");
    }

    private static JSONObject details(String placeId) throws Exception {
        JSONObject place = find(placeId);
        if (place == null) {
            return new JSONObject().put("status", "NOT_FOUND").put("html_attributions", new JSONArray());
        }
        JSONObject result = new JSONObject(place.toString());
        if (result.has("opening_hours")) {
            result.getJSONObject("opening_hours").put("open_now", openNow(place));
        }
        return new JSONObject().put("status", "OK").put("html_attributions", new JSONArray()).put("result", result);
    }

    private static JSONObject geocode(Map<String, String> q) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        String address = q.getOrDefault("address", "").toLowerCase();
        for (JSONObject place : places()) {
            if (q.containsKey("place_id") ? place.getString("place_id").equals(q.get("place_id"))
                    : !address.isEmpty() && place.getString("formatted_address").toLowerCase().contains(address)) {
                found.add(place);
            }
        }
        JSONArray results = new JSONArray();
        for (JSONObject place : found) {
            results.put(new JSONObject().put("place_id", place.getString("place_id"))
                    .put("formatted_address", place.getString("formatted_address"))
                    .put("geometry", place.getJSONObject("geometry")).put("types", place.getJSONArray("types"))
                    .put("address_components", place.getJSONArray("address_components")));
        }
        return status(new JSONObject().put("results", results), results.length());
    }

    /** Nearby search filters by radius, type and keyword; text search by its query words. */
    private static JSONObject search(Map<String, String> q, boolean nearby) throws Exception {
        List<JSONObject> found;
        if (q.containsKey("pagetoken")) {
            found = PAGES.remove(q.get("pagetoken"));
            if (found == null) {
                return new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray());
            }
        } else {
            found = new ArrayList<>();
            double[] center = latLng(q.get("location"));
            double radius = Double.parseDouble(q.getOrDefault("radius", "50000"));
            String type = q.get("type");
            String words = nearby ? q.getOrDefault("keyword", "") : q.getOrDefault("query", "");
            for (JSONObject place : places()) {
                if ((center == null || distance(center, place) <= radius)
                        && (type == null || hasType(place, type.toLowerCase()))
                        && matches(place, words)) {
                    found.add(place);
                }
            }
            found.sort(Comparator.comparingDouble(PlacesServer::prominence).reversed());
        }
        JSONArray results = new JSONArray();
        for (JSONObject place : found.subList(0, Math.min(PAGE, found.size()))) {
            results.put(summary(place, nearby));
        }
        JSONObject answer = status(new JSONObject().put("html_attributions", new JSONArray()).put("results", results),
                results.length());
        if (found.size() > PAGE) {
            String token = "page" + TOKENS.incrementAndGet();
            PAGES.put(token, new ArrayList<>(found.subList(PAGE, found.size())));
            answer.put("next_page_token", token);
        }
        return answer;
    }

    /** A place matches when every word of one "|" alternative is in its name, types or address. */
    private static boolean matches(JSONObject place, String keyword) throws Exception {
        String text = (place.getString("name") + " " + place.getJSONArray("types").join(" ").replace("_", " ")
                + " " + place.getString("formatted_address")).replace("\"", "").toLowerCase();
        if (keyword.trim().isEmpty()) {
            return true;
        }
        for (String alternative : keyword.toLowerCase().split("\\|")) {
            boolean all = true;
            for (String word : alternative.split("[+\\s]+")) {
                all &= word.isEmpty() || text.contains(word.endsWith("s") ? word.substring(0, word.length() - 1) : word);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject summary(JSONObject place, boolean nearby) throws Exception {
        JSONObject result = new JSONObject();
        for (String key : new String[]{"place_id", "name", "types", "geometry", "icon", "rating", "user_ratings_total",
                "price_level", "photos", "sponsored", "permanently_closed", nearby ? "vicinity" : "formatted_address"}) {
            if (place.has(key)) {
                result.put(key, place.get(key));
            }
        }
        if (place.has("opening_hours")) {
            result.put("opening_hours", new JSONObject().put("open_now", openNow(place)));
        }
        return result;
    }

    /** Whether one of the place's weekly periods holds this minute (day 0 is Sunday, as in Places). */
    static boolean openNow(JSONObject place) throws Exception {
        JSONArray periods = place.getJSONObject("opening_hours").getJSONArray("periods");
        LocalDateTime now = LocalDateTime.now();
        int minute = (now.getDayOfWeek().getValue() % 7) * 1440 + now.getHour() * 60 + now.getMinute();
        for (int i = 0; i < periods.length(); i++) {
            JSONObject period = periods.getJSONObject(i);
            if (!period.has("close")) {
                return true;
            }
            int open = weekMinute(period.getJSONObject("open"));
            int close = weekMinute(period.getJSONObject("close"));
            if (open <= close ? minute >= open && minute < close : minute >= open || minute < close) {
                return true;
            }
        }
        return false;
    }

    private static int weekMinute(JSONObject point) throws Exception {
        String time = point.getString("time");
        return point.getInt("day") * 1440 + Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(2));
    }

    private static void photo(HttpExchange exchange, String reference) throws Exception {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((String.valueOf(reference).hashCode() & 0xff) / 255f, 0.4f, 0.8f)));
        g.fillRect(0, 0, 160, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        StubServer.send(exchange, reference == null ? 400 : 200, "image/png", out.toByteArray());
    }

    private static JSONObject find(String placeId) throws Exception {
        for (JSONObject place : places()) {
            if (place.getString("place_id").equals(placeId)) {
                return place;
            }
        }
        return null;
    }

    private static JSONObject status(JSONObject answer, int count) throws Exception {
        return answer.put("status", count > 0 ? "OK" : "ZERO_RESULTS");
    }

    private static double prominence(JSONObject place) {
        return place.optDouble("rating", 0) * Math.log(2 + place.optInt("user_ratings_total"));
    }

    private static Comparator<JSONObject> byDistance(String location) {
        double[] center = latLng(location);
        return Comparator.comparingDouble(place -> center == null ? 0 : distance(center, place));
    }

    private static double[] latLng(String location) {
        if (location == null || !location.contains(",")) {
            return null;
        }
        String[] parts = location.split(",");
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    /** Metres between a point and a place (haversine). */
    static double distance(double[] from, JSONObject place) {
        JSONObject to = place.optJSONObject("geometry").optJSONObject("location");
        double dLat = Math.toRadians(to.optDouble("lat") - from[0]);
        double dLng = Math.toRadians(to.optDouble("lng") - from[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(from[0]))
                * Math.cos(Math.toRadians(to.optDouble("lat"))) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
