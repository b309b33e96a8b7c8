package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;

/**
 * Stands for a web site's video files, which the browser finds in a page and offers to cast
 * (TATWebViewClient asks TATTools.getHeader for the file's Content-Type). GET /video/NAME answers
 * stubs/data/video/NAME: .mp4 as video/mp4, .m3u8 as application/vnd.apple.mpegurl; 404 when
 * there is no such file.
 */
final class VideoRoute implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = new File(exchange.getRequestURI().getPath()).getName();
        File file = new File(new File(ReplacementServer.DATA, "video"), name);
        if (!file.isFile()) {
            ReplacementServer.send(exchange, 404, "text/plain", "");
            return;
        }
        String type = name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "video/mp4";
        // Sent as "Content-Type", as web servers write it: set() would send "Content-type", and the
        // client the app runs on under Robolectric (the JDK's) looks header names up by exact case.
        exchange.getResponseHeaders().putAll(Collections.singletonMap("Content-Type", Collections.singletonList(type)));
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
