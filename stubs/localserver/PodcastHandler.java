/*
 * Local server replacement for the podcast directory: POST /podcasts/list (form country=<code>) answers
 * the country's podcasts, POST /podcasts/episodes (form podcast_id=<id>) a podcast's episodes, both as
 * top-level JSON arrays ranked as in data/content/podcasts.json. Episode files are finite streams of
 * the stream replacement.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class PodcastHandler {

    void handle(HttpExchange ex) throws IOException {
        try {
            serve(ex);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void serve(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> form = LocalServer.form(LocalServer.body(ex));
        JSONArray podcasts = new JSONArray(new String(LocalServer.dataFile("content/podcasts.json"), StandardCharsets.UTF_8));
        JSONArray out = new JSONArray();
        boolean list = ex.getRequestURI().getPath().endsWith("/list");
        String key = list ? form.get("country") : form.get("podcast_id");
        if (key == null || !(list || ex.getRequestURI().getPath().endsWith("/episodes"))) {
            LocalServer.sendJson(ex, 400, "[]");
            return;
        }
        for (int i = 0; i < podcasts.length(); i++) {
            JSONObject podcast = podcasts.getJSONObject(i);
            if (list && podcast.getString("country").equalsIgnoreCase(key)) {
                JSONObject p = new JSONObject(podcast.toString());
                p.remove("country");
                p.remove("episodes");
                out.put(p);
            } else if (!list && String.valueOf(podcast.getLong("id")).equals(key)) {
                JSONArray episodes = podcast.getJSONArray("episodes");
                for (int j = 0; j < episodes.length(); j++) {
                    JSONObject e = episodes.getJSONObject(j);
                    out.put(new JSONObject(e.toString()).put("url", LocalServer.BASE_URL + e.getString("url")));
                }
            }
        }
        LocalServer.sendJson(ex, 200, out.toString());
    }
}
