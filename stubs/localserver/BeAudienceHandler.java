/*
 * Stand-in for the audience-measurement server of com.renvatec.beaudiencesdk: "config" answers an app's
 * thresholds from data/beaudience/config.json (its own entry, else "default"); "coverage" (pings) and
 * "collect" (acquisitions) record the JSON they receive and answer with how many of that kind arrived.
 * Creating it points the SDK's setting (system property "beaudience.server") here.
 */
package localserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeAudienceHandler {
    public static final String PATH = "/beaudience";
    private static final Map<String, List<JsonObject>> sReceived = new HashMap<>();

    private final JsonObject mConfig;

    public BeAudienceHandler() throws IOException {
        mConfig = JsonParser.parseString(new String(LocalServer.dataFile("beaudience/config.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        System.setProperty("beaudience.server", LocalServer.BASE_URL + PATH);
    }

    /** What "coverage" or "collect" received so far, oldest first. */
    public static synchronized List<JsonObject> received(String call) {
        return new ArrayList<>(sReceived.getOrDefault(call, new ArrayList<>()));
    }

    public static synchronized void clear() {
        sReceived.clear();
    }

    public void handle(HttpExchange ex) throws IOException {
        String call = ex.getRequestURI().getPath().substring(PATH.length() + 1);
        if (call.equals("config")) {
            String appId = LocalServer.query(ex).getOrDefault("appId", "");
            LocalServer.sendJson(ex, 200, mConfig.get(mConfig.has(appId) ? appId : "default").toString());
        } else if ((call.equals("coverage") || call.equals("collect")) && ex.getRequestMethod().equals("POST")) {
            JsonObject data = JsonParser.parseString(LocalServer.body(ex)).getAsJsonObject();
            int count;
            synchronized (BeAudienceHandler.class) {
                List<JsonObject> list = sReceived.computeIfAbsent(call, k -> new ArrayList<>());
                list.add(data);
                count = list.size();
            }
            LocalServer.sendJson(ex, 200, "{\"status\":\"ok\",\"received\":" + count + "}");
        } else {
            LocalServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }
}
