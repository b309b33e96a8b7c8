package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

/**
 * Stands for the web sites whose pages link RSS feeds and that serve those feeds: GET
 * /feeds/&lt;file&gt; answers stubs/data/feeds/&lt;file&gt; (RSS 2.0 as application/rss+xml and Atom as
 * application/atom+xml, XML types that jsoup reads with its XML parser; pages as text/html), or 404.
 */
public final class FeedRoute implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        serve(exchange, path.substring(path.lastIndexOf('/') + 1));
    }

    /** Answers with the file {@code name} of stubs/data/feeds. */
    public static void serve(HttpExchange exchange, String name) throws IOException {
        if (name.isEmpty() || !new File(ReplacementServer.DATA, "feeds/" + name).isFile()) {
            ReplacementServer.send(exchange, 404, "text/plain", "");
            return;
        }
        String type = name.endsWith(".html") ? "text/html"
                : name.endsWith(".atom") ? "application/atom+xml" : "application/rss+xml";
        ReplacementServer.send(exchange, 200, type + "; charset=utf-8", ReplacementServer.read("feeds/" + name));
    }
}
