/*
 * Local server replacement for the app's backend API (/api/<request name>): devices, push
 * tokens, users (passwords compared by the SHA-256 the app sends, Facebook logins by the token the sign-in
 * stand-in issued for that id), favorites per user, statistics and suggestions are kept while the server
 * runs; the radio catalogue, ad settings, ad network orders and radio lists come from data/backend/. Ad
 * settings never unlock records or podcasts.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class BackendHandler {
    private static final int ERROR_NONE = 0, ERROR_INVALID_PASSWORD = 2, ERROR_NO_EMAIL_OR_ID = 3, ERROR_UNKNOWN_USER = 4,
            ERROR_INVALID_ACTION = 5;

    final Map<String, String> mDevices = new LinkedHashMap<>();      // serial number -> device token
    final Map<String, String> mPushTokens = new LinkedHashMap<>();   // device token -> push token
    final Map<String, String> mPasswords = new LinkedHashMap<>();    // e-mail or facebook id -> SHA-256
    final Map<String, String> mTokens = new LinkedHashMap<>();       // user token -> e-mail or facebook id
    final Map<String, JSONArray> mFavorites = new LinkedHashMap<>(); // user -> elements
    final List<JSONObject> mStatistics = new ArrayList<>();
    final List<JSONObject> mSuggestions = new ArrayList<>();

    BackendHandler() throws IOException {
        try {
            JSONArray users = new JSONArray(data("users.json"));
            for (int i = 0; i < users.length(); i++) {
                mPasswords.put(users.getJSONObject(i).getString("email"), users.getJSONObject(i).getString("password_sha256"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String data(String name) throws IOException {
        return new String(LocalServer.dataFile("backend/" + name), StandardCharsets.UTF_8);
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> query = LocalServer.query(ex);
        JSONObject reply;
        try {
            String text = LocalServer.body(ex);
            reply = reply(name, query, text.isEmpty() ? new JSONObject() : new JSONObject(text));
        } catch (JSONException | RuntimeException e) {
            reply = null;
        }
        if (reply == null) {
            LocalServer.sendJson(ex, 400, "{\"error\": \"bad request\"}");
        } else {
            LocalServer.sendJson(ex, reply.optInt("status", 200), reply.toString());
        }
    }

    private static JSONObject objects(Object objects) throws JSONException {
        return new JSONObject().put("objects", objects);
    }

    private JSONObject reply(String name, Map<String, String> query, JSONObject body) throws IOException, JSONException {
        switch (name) {
            case "register_device": {
                String serial = body.getString("serial_number");
                mDevices.putIfAbsent(serial, UUID.randomUUID().toString());
                return objects(new JSONObject().put("device_token", mDevices.get(serial)));
            }
            case "pushtoken": {
                boolean known = mDevices.containsValue(body.getString("device_token")) && !body.optString("push_token").isEmpty();
                if (known) {
                    mPushTokens.put(body.getString("device_token"), body.getString("push_token"));
                }
                return objects(new JSONObject().put("error", !known));
            }
            case "statistics":
                mStatistics.add(body);
                return objects(new JSONObject().put("received", mStatistics.size()));
            case "suggest_radio":
                if (body.optString("name").isEmpty() || body.optString("website").isEmpty()) {
                    return null;
                }
                mSuggestions.add(body);
                return objects(new JSONObject().put("suggestion_id", mSuggestions.size()));
            case "register_user":
            case "login":
                return user(name.equals("login"), body);
            case "favorites":
                return favorites(body);
            case "radios": {
                JSONObject catalogue = new JSONObject(data("radios.json"));
                if (Long.parseLong(query.get("timestamp")) >= catalogue.getLong("timestamp")) {
                    catalogue = new JSONObject().put("timestamp", catalogue.getLong("timestamp"));
                }
                return objects(catalogue);
            }
            case "adsettings": {
                JSONObject settings = new JSONObject(data("adsettings.json"));
                settings.remove("records");
                settings.remove("podcasts");
                return objects(settings);
            }
            case "adnetworks":
                return objects(new JSONObject(data("adnetworks.json")));
            case "radiolist": {
                JSONArray list = new JSONObject(data("radiolists.json")).optJSONArray(query.get("list"));
                return list == null ? null : objects(new JSONObject().put("radios", list));
            }
            case "recommended": {
                JSONArray list = new JSONObject(data("recommended.json")).optJSONArray(body.getString("country_code").toLowerCase());
                return objects(new JSONObject().put("radios", list != null ? list : new JSONArray()));
            }
            default:
                return new JSONObject().put("status", 404).put("error", "unknown request " + name);
        }
    }

    /** Replies as the app reads them: "error" is "" on success, else the message; error_code; bearerToken. */
    private JSONObject user(boolean login, JSONObject body) throws JSONException {
        String user = body.has("email") ? body.optString("email") : body.optString("facebook_id");
        String secret = body.has("email") ? body.optString("password") : body.optString("authtoken");
        int error;
        if (user.isEmpty() || secret.isEmpty()) {
            error = ERROR_NO_EMAIL_OR_ID;
        } else if (!body.has("email") && !secret.equals(System.getProperty("facebook.token." + user))) {
            error = ERROR_INVALID_PASSWORD;
        } else if (login && !mPasswords.containsKey(user) && body.has("email")) {
            error = ERROR_UNKNOWN_USER;
        } else if (!login && mPasswords.containsKey(user) && body.has("email")) {
            error = ERROR_INVALID_ACTION;
        } else if (body.has("email") && mPasswords.containsKey(user) && !mPasswords.get(user).equals(secret)) {
            error = ERROR_INVALID_PASSWORD;
        } else {
            mPasswords.putIfAbsent(user, secret);
            String token = UUID.randomUUID().toString();
            mTokens.put(token, user);
            return new JSONObject().put("error", "").put("error_code", ERROR_NONE).put("bearerToken", token);
        }
        String[] messages = {"", "Unknown app", "Wrong password", "E-mail or id missing", "Unknown user", "This e-mail is already registered"};
        return new JSONObject().put("error", messages[error]).put("error_code", error);
    }

    private JSONObject favorites(JSONObject body) throws JSONException {
        String user = mTokens.get(body.optString("user_token"));
        if (user == null) {
            return new JSONObject().put("status", 401).put("error", "Unknown user").put("error_code", ERROR_UNKNOWN_USER);
        }
        JSONArray favorites = mFavorites.computeIfAbsent(user, u -> new JSONArray());
        String action = body.optString("action");
        if (!action.equals("get")) {
            JSONObject element = new JSONObject(body.getString("element"));
            for (int i = favorites.length() - 1; i >= 0; i--) {
                JSONObject f = favorites.getJSONObject(i);
                if (f.optString("type").equals(element.optString("type")) && f.optLong("id") == element.optLong("id")) {
                    favorites.remove(i);
                }
            }
            if (action.equals("add")) {
                favorites.put(element);
            } else if (!action.equals("remove")) {
                return null;
            }
        }
        return objects(favorites).put("error_code", ERROR_NONE);
    }
}
