/*
 * Local server replacement for the radio stream hosts. /stream/<id> is an endless MP3 stream of
 * silent frames at 128 kbit/s, sent at that rate (after a 2 s burst). When the request asks for
 * metadata (Icy-MetaData: 1) it carries ICY metadata every META_INT bytes: a StreamTitle that changes
 * every TITLE_SECONDS, going through data/stream_titles.txt from a place set by the id.
 * /stream/<id>.m3u, .pls, .asx and .xspf are playlist documents pointing at /stream/<id>.
 * ?seconds=N gives a finite stream of N seconds with a Content-Length (a file, no metadata).
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class StreamHandler {
    static final int META_INT = 8000;
    static final int BYTE_RATE = 16000;
    static final int TITLE_SECONDS = 10;

    /** One silent MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz: header FF FB 90 00, zero data. */
    private static final byte[] FRAME = new byte[417];

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
    }

    void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(ex.getRequestURI().getPath().lastIndexOf('/') + 1);
        int dot = name.indexOf('.');
        String id = dot < 0 ? name : name.substring(0, dot);
        if (!id.matches("\\d+")) {
            LocalServer.send(ex, 404, "text/plain", "no such stream".getBytes(StandardCharsets.UTF_8));
        } else if (dot >= 0) {
            playlist(ex, id, name.substring(dot + 1));
        } else {
            stream(ex, Long.parseLong(id));
        }
    }

    private void playlist(HttpExchange ex, String id, String format) throws IOException {
        String url = LocalServer.BASE_URL + "/stream/" + id;
        String title = "Stream " + id;
        String type;
        String text;
        switch (format) {
            case "m3u":
                type = "audio/x-mpegurl";
                text = "#EXTM3U\n#EXTINF:-1," + title + "\n" + url + "\n";
                break;
            case "pls":
                type = "audio/x-scpls";
                text = "[playlist]\nNumberOfEntries=1\nFile1=" + url + "\nTitle1=" + title + "\nLength1=-1\nVersion=2\n";
                break;
            case "asx":
                type = "video/x-ms-asf";
                text = "<asx version=\"3.0\"><title>" + title + "</title><entry><title>" + title
                        + "</title><ref href=\"" + url + "\"/></entry></asx>\n";
                break;
            case "xspf":
                type = "application/xspf+xml";
                text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\">"
                        + "<trackList><track><location>" + url + "</location><title>" + title + "</title></track></trackList></playlist>\n";
                break;
            default:
                LocalServer.send(ex, 404, "text/plain", "no such format".getBytes(StandardCharsets.UTF_8));
                return;
        }
        LocalServer.send(ex, 200, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private void stream(HttpExchange ex, long id) throws IOException {
        String seconds = LocalServer.query(ex).get("seconds");
        long limit = seconds == null ? -1 : Long.parseLong(seconds) * BYTE_RATE;
        boolean icy = limit < 0 && "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        String[] titles = new String(LocalServer.dataFile("stream_titles.txt"), StandardCharsets.UTF_8).trim().split("\\r?\\n");

        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("icy-br", "128");
        if (icy) {
            ex.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
        }
        ex.sendResponseHeaders(200, limit < 0 ? 0 : limit);

        long start = System.currentTimeMillis();
        long sent = 0;
        int untilMeta = META_INT;
        String lastTitle = null;
        byte[] chunk = new byte[1024];
        try (OutputStream out = ex.getResponseBody()) {
            while (limit < 0 || sent < limit) {
                long elapsed = System.currentTimeMillis() - start;
                if (sent - elapsed * BYTE_RATE / 1000 > 2 * BYTE_RATE) {
                    Thread.sleep(50);
                    continue;
                }
                int n = (int) Math.min(chunk.length, limit < 0 ? untilMeta : Math.min(untilMeta, limit - sent));
                for (int i = 0; i < n; i++) {
                    chunk[i] = FRAME[(int) ((sent + i) % FRAME.length)];
                }
                out.write(chunk, 0, n);
                sent += n;
                if ((untilMeta -= n) == 0) {
                    untilMeta = META_INT;
                    if (icy) {
                        String title = titles[(int) ((id + elapsed / 1000 / TITLE_SECONDS) % titles.length)];
                        out.write(title.equals(lastTitle) ? new byte[1] : meta("StreamTitle='" + title + "';"));
                        lastTitle = title;
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        }
    }

    private static byte[] meta(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        int blocks = (data.length + 15) / 16;
        byte[] out = Arrays.copyOf(new byte[] { (byte) blocks }, 1 + blocks * 16);
        System.arraycopy(data, 0, out, 1, data.length);
        return out;
    }
}
