/*
 * Local server replacement for the artwork hosts: GET /images/<name>.png serves data/content/images/<name>.png
 * (radio, song and podcast artwork of the catalogue); an unknown name is a 404.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

final class ImageHandler {

    void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/images/".length());
        byte[] image;
        try {
            image = name.matches("[\\w.-]+\\.png") ? LocalServer.dataFile("content/images/" + name) : null;
        } catch (IOException e) {
            image = null;
        }
        if (image == null) {
            LocalServer.send(ex, 404, "text/plain", "no such image".getBytes());
        } else {
            LocalServer.send(ex, 200, "image/png", image);
        }
    }
}
