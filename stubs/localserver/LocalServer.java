/*
 * Local server replacement (stand-in): one small HTTP server on 127.0.0.1 that does the work of the
 * remote services the app talks to (backend API, podcasts, tops, song search, radio streams, images,
 * the beacon service, the ad server and the audience collector), from data files shipped beside it.
 * Every URL of the app is a setting that points here (port PORT).
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class LocalServer {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 47810;
    public static final String BASE_URL = "http://" + HOST + ":" + PORT;

    private static HttpServer sServer;

    private LocalServer() {
    }

    /**
     * Starts the server once (later calls return at once). A server left by another class loader of the same JVM
     * (Robolectric loads this class once per sandbox) is stopped first, so the handlers are this loader's.
     */
    public static synchronized void start() throws IOException {
        if (sServer != null) {
            return;
        }
        Object previous = System.getProperties().get(LocalServer.class.getName());
        if (previous instanceof HttpServer) {
            ((HttpServer) previous).stop(0);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-server");
            t.setDaemon(true);
            return t;
        }));
        // Each service registers its paths here.
        context(server, "/stream/", new StreamHandler()::handle);
        context(server, "/smartstore/", new BeaconServiceHandler()::handle);
        context(server, "/inhouse/", new InHouseBannerHandler()::handle);
        context(server, BravoTraAdHandler.PATH + "/", new BravoTraAdHandler()::handle);
        context(server, BeAudienceHandler.PATH + "/", new BeAudienceHandler()::handle);
        context(server, "/api/", new BackendHandler()::handle);
        context(server, "/podcasts/", new PodcastHandler()::handle);
        context(server, "/tops/", new MusicStoreHandler()::handle);
        context(server, "/songs/", new MusicStoreHandler()::handle);
        context(server, "/images/", new ImageHandler()::handle);
        server.start();
        sServer = server;
        System.getProperties().put(LocalServer.class.getName(), server);
    }

    // ---- helpers for the handlers ----

    public static String body(HttpExchange ex) throws IOException {
        return new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
    }

    public static Map<String, String> query(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        return q == null ? new LinkedHashMap<String, String>() : form(q);
    }

    /** The pairs of a URL-encoded query or form body. */
    public static Map<String, String> form(String encoded) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    public static void send(HttpExchange ex, int status, String contentType, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    public static void sendJson(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** A data file shipped beside the server, under localserver/data/. */
    public static byte[] dataFile(String name) throws IOException {
        try (InputStream in = LocalServer.class.getResourceAsStream("data/" + name)) {
            if (in == null) {
                throw new IOException("no data file " + name);
            }
            return readAll(in);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void context(HttpServer server, String path, HttpHandler handler) {
        server.createContext(path, ex -> {
            try {
                handler.handle(ex);
            } catch (Exception e) {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
    }
}
