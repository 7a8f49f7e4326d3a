/*
 * Stand-in for the ad server of com.bravotra.sdk (its request.php, creatives, images, tracking pixels,
 * click-through and JSON calls). Ads come from data/bravotra/inventories.json, keyed by inventory hash:
 * "native" (the native ad JSON), "creative" (an HTML file for banners/interstitials), "customEvents" (sent as
 * a JSON array in the X-CustomEvent0 header). "{base}" in the data is this handler's URL. Creating it points
 * the SDK's setting (system property "bravotra.server") here. Every request is recorded.
 */
package localserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BravoTraAdHandler {
    public static final String PATH = "/bravotra";
    private static final String BASE = LocalServer.BASE_URL + PATH;
    private static final List<String> sRequests = new ArrayList<>();

    private final JsonObject mInventories;

    public BravoTraAdHandler() throws IOException {
        mInventories = JsonParser.parseString(text("inventories.json")).getAsJsonObject();
        System.setProperty("bravotra.server", BASE);
    }

    /** The requests received so far (path below PATH and query), oldest first. */
    public static synchronized List<String> requests() {
        return new ArrayList<>(sRequests);
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(PATH.length());
        String query = ex.getRequestURI().getRawQuery();
        synchronized (BravoTraAdHandler.class) {
            sRequests.add(query == null ? path : path + "?" + query);
        }
        Map<String, String> params = LocalServer.query(ex);
        if (path.equals("/request.php")) {
            adRequest(ex, params);
        } else if (path.startsWith("/img/")) {
            LocalServer.send(ex, 200, "image/png", LocalServer.dataFile("bravotra/" + path.substring(5).replace("/", "")));
        } else if (path.equals("/px")) {
            LocalServer.send(ex, 200, "image/gif", new byte[0]);
        } else if (path.equals("/click")) {
            LocalServer.send(ex, 200, "text/html; charset=utf-8", text("landing.html").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/json/") && ex.getRequestMethod().equals("POST")) {
            JsonObject answer = new JsonObject();
            answer.add("received", JsonParser.parseString(LocalServer.body(ex)));
            LocalServer.sendJson(ex, 200, answer.toString());
        } else if (path.startsWith("/json/") && mInventories.has(path.substring(6))) {
            LocalServer.sendJson(ex, 200, mInventories.get(path.substring(6)).toString());
        } else {
            LocalServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** An inventory's native JSON (r_type=native) or creative (other types), custom events in headers. */
    private void adRequest(HttpExchange ex, Map<String, String> params) throws IOException {
        String invh = params.getOrDefault("s", "");
        JsonObject inventory = mInventories.has(invh) ? mInventories.getAsJsonObject(invh) : null;
        if (inventory == null) {
            LocalServer.send(ex, 404, "text/plain", "no ad".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (inventory.has("customEvents") && "1".equals(params.get("c_customevents"))) {
            ex.getResponseHeaders().add("X-CustomEvent0", resolve(inventory.get("customEvents").toString(), invh));
        }
        String body = "";
        if ("native".equals(params.get("r_type")) && inventory.has("native")) {
            body = inventory.get("native").toString();
        } else if (!"native".equals(params.get("r_type")) && inventory.has("creative")) {
            body = text(inventory.get("creative").getAsString());
        }
        LocalServer.send(ex, 200, body.startsWith("{") ? "application/json; charset=utf-8" : "text/html; charset=utf-8",
                resolve(body, invh).getBytes(StandardCharsets.UTF_8));
    }

    private static String resolve(String text, String invh) {
        return text.replace("{base}", BASE).replace("{invh}", invh);
    }

    private static String text(String name) throws IOException {
        return new String(LocalServer.dataFile("bravotra/" + name), StandardCharsets.UTF_8);
    }
}
