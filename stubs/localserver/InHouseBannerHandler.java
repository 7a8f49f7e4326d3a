/*
 * Local server replacement for the host of the app's in-house banner images: /inhouse/<code>.png
 * sends the image of the banner with that code (the ad settings list the codes) from
 * data/inhouse/, or 404 for a code it has no image for.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class InHouseBannerHandler {
    void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/inhouse/".length());
        byte[] image = null;
        if (name.matches("[A-Za-z0-9_-]+\\.png")) {
            try {
                image = LocalServer.dataFile("inhouse/" + name);
            } catch (IOException e) {
                // no image for this code
            }
        }
        if (image == null) {
            LocalServer.send(ex, 404, "text/plain", "no such banner".getBytes(StandardCharsets.UTF_8));
        } else {
            LocalServer.send(ex, 200, "image/png", image);
        }
    }
}
