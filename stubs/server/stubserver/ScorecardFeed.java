package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Locale;

/**
 * Stands for the reputation site's comments feed of a scorecard
 * (https://www.mywot.com/en/scorecard/<domain>/feed), read by the app's RSSScorecardClient. Answers
 * GET /scorecard/<domain>/feed with an RSS 2.0 feed of the comments stored for that domain in
 * stubs/data/scorecard-comments.txt (an empty channel for a domain without comments). Each item has
 * the creator element right after pubDate, as the client reads it. Served as text/html: the client
 * reads a link as the node after <link>, which is how jsoup's HTML parser sees it (its XML parser,
 * chosen for an XML content type, gives the following element instead).
 */
final class ScorecardFeed implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        // "", "scorecard", "<domain>", "feed"
        if (path.length != 4 || !path[3].equals("feed")) {
            ReplacementServer.send(exchange, 404, "text/plain", "no such feed\n");
            return;
        }
        String domain = path[2].toLowerCase(Locale.ROOT);
        String page = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/scorecard/" + domain;
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n<channel>\n")
                .append("<title>Comments on ").append(escape(domain)).append("</title>\n")
                .append("<link>").append(escape(page)).append("</link>\n")
                .append("<description>User comments</description>\n");
        int n = 0;
        for (String line : ReplacementServer.read("scorecard-comments.txt").split("\n")) {
            String[] c = line.split("\\|", 5);
            if (line.startsWith("#") || c.length != 5 || !c[0].trim().equals(domain)) {
                continue;
            }
            n++;
            rss.append("<item>\n<title>").append(escape(c[3])).append("</title>\n")
                    .append("<link>").append(escape(page + "#comment-" + n)).append("</link>\n")
                    .append("<description>").append(escape(c[4].trim())).append("</description>\n")
                    .append("<pubDate>").append(escape(c[1])).append("</pubDate>\n")
                    .append("<dc:creator>").append(escape(c[2])).append("</dc:creator>\n")
                    .append("<guid isPermaLink=\"false\">").append(escape(domain + "-" + n)).append("</guid>\n")
                    .append("</item>\n");
        }
        rss.append("</channel>\n</rss>\n");
        ReplacementServer.send(exchange, 200, "text/html; charset=UTF-8", rss.toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
