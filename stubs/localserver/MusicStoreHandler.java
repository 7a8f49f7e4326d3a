/*
 * Local server replacement for the music store: GET/POST /tops/<country> is the country's song chart as
 * a feed (feed.entry with im:name, im:image, link, id.attributes.im:id, im:artist), /songs/search?
 * country=&term= finds the songs of that country whose artist and title hold every word of the term,
 * /songs/lookup?country=&id= one song, both as {"results": [...]} (trackId, artistName, trackName,
 * artworkUrl100, previewUrl). Songs come from data/content/songs.json; previews are finite streams.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

final class MusicStoreHandler {

    void handle(HttpExchange ex) throws IOException {
        try {
            serve(ex);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void serve(HttpExchange ex) throws IOException, JSONException {
        JSONArray songs = new JSONArray(new String(LocalServer.dataFile("content/songs.json"), StandardCharsets.UTF_8));
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = LocalServer.query(ex);
        if (path.startsWith("/tops/")) {
            String country = path.substring("/tops/".length()).toLowerCase(Locale.ROOT);
            JSONArray entries = new JSONArray();
            for (int i = 0; i < songs.length(); i++) {
                JSONObject s = songs.getJSONObject(i);
                if (s.getJSONArray("charts").toString().contains("\"" + country + "\"")) {
                    entries.put(entry(s));
                }
            }
            LocalServer.sendJson(ex, 200, new JSONObject().put("feed", new JSONObject().put("entry", entries)).toString());
            return;
        }
        String country = query.getOrDefault("country", "").toLowerCase(Locale.ROOT);
        JSONArray results = new JSONArray();
        for (int i = 0; i < songs.length(); i++) {
            JSONObject s = songs.getJSONObject(i);
            boolean found = s.getJSONArray("charts").toString().contains("\"" + country + "\"");
            if (path.equals("/songs/lookup")) {
                found &= String.valueOf(s.getLong("id")).equals(query.get("id"));
            } else {
                String text = (s.getString("artist") + " " + s.getString("title")).toLowerCase(Locale.ROOT);
                for (String word : query.getOrDefault("term", "").toLowerCase(Locale.ROOT).split("[\\s-]+")) {
                    found &= !word.isEmpty() && text.contains(word);
                }
            }
            if (found) {
                results.put(new JSONObject().put("trackId", s.getLong("id")).put("artistName", s.getString("artist"))
                        .put("trackName", s.getString("title")).put("artworkUrl100", LocalServer.BASE_URL + "/images/song_100x100.png")
                        .put("previewUrl", LocalServer.BASE_URL + "/stream/" + s.getLong("id") + "?seconds=30"));
            }
        }
        LocalServer.sendJson(ex, 200, new JSONObject().put("results", results).toString());
    }

    private static JSONObject label(String value) throws JSONException {
        return new JSONObject().put("label", value);
    }

    private static JSONObject link(String href) throws JSONException {
        return new JSONObject().put("attributes", new JSONObject().put("href", href));
    }

    private static JSONObject entry(JSONObject s) throws JSONException {
        String image = LocalServer.BASE_URL + "/images/song_100x100.png";
        return new JSONObject().put("im:name", label(s.getString("title"))).put("im:artist", label(s.getString("artist")))
                .put("im:image", new JSONArray().put(label(image)).put(label(image)).put(label(image)))
                .put("link", new JSONArray().put(link(LocalServer.BASE_URL + "/songs/lookup?id=" + s.getLong("id")))
                        .put(link(LocalServer.BASE_URL + "/stream/" + s.getLong("id") + "?seconds=30")))
                .put("id", new JSONObject().put("attributes", new JSONObject().put("im:id", String.valueOf(s.getLong("id")))));
    }
}
