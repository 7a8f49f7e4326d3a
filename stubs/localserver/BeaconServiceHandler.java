/*
 * Local replacement of the beacon tips SDK's (com.pelvera) beacon service: under the SDK's base path
 * (/smartstore/mobile/) lookupBeacons answers the venues whose regions hold the asked beacons (unknown beacons
 * come back as suppressed), nearbyVenues the venues within reach of the given location, and every request's
 * tracked events and logged errors are recorded; /smartstore/content/listing/<venue> serves a venue's listing page with its
 * content options as "Yext-" headers, /smartstore/content/update/<venue> its live update. Venues come from
 * data/beacon/venues.json, pages from data/beacon/<file>.html. An app id listed in "disabledAppIds" is told to
 * turn the SDK off (the service's kill switch).
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BeaconServiceHandler {
    public static final String SERVICE_PATH = "/smartstore/mobile/";
    public static final String CONTENT_PATH = "/smartstore/content/";

    private static final List<JsonObject> sEvents = new ArrayList<>();
    private static final List<JsonObject> sErrors = new ArrayList<>();
    private static final List<String> sCalls = new ArrayList<>();

    /** The service calls received so far (lookupBeacons, nearbyVenues, sendEvents), oldest first. */
    public static synchronized List<String> calls() {
        return new ArrayList<>(sCalls);
    }

    /** The tracked events received so far, oldest first, each with the "appId" that sent it. */
    public static synchronized List<JsonObject> events() {
        return new ArrayList<>(sEvents);
    }

    /** The logged errors received so far, oldest first. */
    public static synchronized List<JsonObject> errors() {
        return new ArrayList<>(sErrors);
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JsonObject data = JsonParser.parseString(new String(LocalServer.dataFile("beacon/venues.json"),
                StandardCharsets.UTF_8)).getAsJsonObject();
        if (path.startsWith(CONTENT_PATH)) {
            String[] parts = path.substring(CONTENT_PATH.length()).split("/");
            JsonObject venue = parts.length == 2 ? findVenue(data, parts[1]) : null;
            if (venue == null || !"GET".equals(ex.getRequestMethod())) {
                LocalServer.send(ex, 404, "text/plain", new byte[0]);
            } else if (parts[0].equals("listing")) {
                for (Map.Entry<String, JsonElement> option : venue.getAsJsonObject("contentOptions").entrySet()) {
                    ex.getResponseHeaders().set("Yext-" + option.getKey(), option.getValue().getAsString());
                }
                LocalServer.send(ex, 200, "text/html; charset=utf-8", listing(venue).getBytes(StandardCharsets.UTF_8));
            } else if (parts[0].equals("update")) {
                LocalServer.sendJson(ex, 200, update(venue, LocalServer.query(ex).get("timestamp")).toString());
            } else {
                LocalServer.send(ex, 404, "text/plain", new byte[0]);
            }
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            LocalServer.send(ex, 405, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> query = LocalServer.query(ex);
        String call = path.substring(SERVICE_PATH.length());
        record(call, query.get("appId"), form(LocalServer.body(ex)));
        JsonObject response = new JsonObject();
        if (call.equals("lookupBeacons")) {
            lookupBeacons(data, JsonParser.parseString(query.get("beacons")).getAsJsonArray(), response);
        } else if (call.equals("nearbyVenues")) {
            nearbyVenues(data, JsonParser.parseString(query.get("location")).getAsJsonObject(), response);
        } else if (!call.equals("sendEvents")) {
            LocalServer.send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        for (JsonElement disabled : data.getAsJsonArray("disabledAppIds")) {
            if (disabled.getAsString().equals(query.get("appId"))) {
                response.addProperty("disable", true);
            }
        }
        LocalServer.sendJson(ex, 200, response.toString());
    }

    private static Map<String, String> form(String body) {
        return new TreeMap<>(LocalServer.form(body));
    }

    private static synchronized void record(String call, String appId, Map<String, String> form) {
        sCalls.add(call);
        for (JsonElement event : JsonParser.parseString(form.getOrDefault("trackedEvents", "[]")).getAsJsonArray()) {
            event.getAsJsonObject().addProperty("appId", appId);
            sEvents.add(event.getAsJsonObject());
        }
        for (JsonElement error : JsonParser.parseString(form.getOrDefault("loggedErrors", "[]")).getAsJsonArray()) {
            sErrors.add(error.getAsJsonObject());
        }
    }

    private static void lookupBeacons(JsonObject data, JsonArray beacons, JsonObject response) {
        JsonArray venues = new JsonArray();
        JsonArray suppress = new JsonArray();
        for (JsonElement asked : beacons) {
            boolean known = false;
            for (JsonElement venue : data.getAsJsonArray("venues")) {
                for (JsonElement region : venue.getAsJsonObject().getAsJsonArray("regions")) {
                    if (sameBeacon(region.getAsJsonObject().getAsJsonObject("beacon"), asked.getAsJsonObject())) {
                        known = true;
                        JsonObject answer = venueAnswer(venue.getAsJsonObject());
                        if (!venues.contains(answer)) {
                            venues.add(answer);
                        }
                    }
                }
            }
            if (!known) {
                suppress.add(asked);
            }
        }
        response.add("venues", venues);
        response.add("suppress", suppress);
    }

    /** The venues within "nearbyRadius" metres, nearest first, and how far from here that answer holds. */
    private static void nearbyVenues(JsonObject data, JsonObject location, JsonObject response) {
        double lat = location.get("lat").getAsDouble();
        double lng = location.get("long").getAsDouble();
        TreeMap<Double, JsonObject> byDistance = new TreeMap<>();
        for (JsonElement element : data.getAsJsonArray("venues")) {
            JsonObject venue = element.getAsJsonObject();
            double distance = distance(lat, lng, venue.get("lat").getAsDouble(), venue.get("long").getAsDouble());
            if (distance <= data.get("nearbyRadius").getAsDouble()) {
                byDistance.put(distance, venueAnswer(venue));
            }
        }
        JsonArray venues = new JsonArray();
        byDistance.values().forEach(venues::add);
        response.add("venues", venues);
        response.addProperty("distanceThreshold", data.get("distanceThreshold").getAsDouble());
    }

    /**
     * Content and description when the caller's timestamp is older than the venue's version; with the
     * caller up to date there is nothing new and the chain of update requests ends.
     */
    private static JsonObject update(JsonObject venue, String timestamp) throws IOException {
        JsonObject response = new JsonObject();
        String version = venue.get("version").getAsString();
        boolean changed = !version.equals(timestamp);
        if (changed) {
            response.addProperty("html", listing(venue));
            response.add("contentOptions", venue.getAsJsonObject("contentOptions"));
            response.add("venueDescription", venueAnswer(venue).getAsJsonObject("description"));
        }
        response.addProperty("timestamp", version);
        response.addProperty("retry", changed);
        return response;
    }

    private static JsonObject findVenue(JsonObject data, String id) {
        for (JsonElement venue : data.getAsJsonArray("venues")) {
            if (venue.getAsJsonObject().get("id").getAsString().equals(id)) {
                return venue.getAsJsonObject();
            }
        }
        return null;
    }

    private static String listing(JsonObject venue) throws IOException {
        return new String(LocalServer.dataFile("beacon/" + venue.get("listing").getAsString()), StandardCharsets.UTF_8);
    }

    private static JsonObject venueAnswer(JsonObject venue) {
        String id = venue.get("id").getAsString();
        JsonObject description = new JsonObject();
        description.addProperty("name", venue.get("name").getAsString());
        description.add("yextLocationId", venue.get("yextLocationId"));
        description.addProperty("listingUrl", LocalServer.BASE_URL + CONTENT_PATH + "listing/" + id);
        description.addProperty("updateUrl", LocalServer.BASE_URL + CONTENT_PATH + "update/" + id);
        description.add("lat", venue.get("lat"));
        description.add("long", venue.get("long"));
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        answer.add("description", description);
        answer.add("regions", venue.get("regions"));
        return answer;
    }

    private static boolean sameBeacon(JsonObject a, JsonObject b) {
        return a.get("proximityUUID").getAsString().equalsIgnoreCase(b.get("proximityUUID").getAsString())
                && a.get("major").getAsInt() == b.get("major").getAsInt()
                && a.get("minor").getAsInt() == b.get("minor").getAsInt();
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
    }
}
