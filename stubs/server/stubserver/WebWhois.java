package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Locale;

/**
 * Stands for the IANA web whois (http://www.iana.org/whois?q=<domain>), which the app's WhoisClient
 * asks which whois server holds a domain. Answers GET /whois?q=<domain> with IANA's text: a line
 * "refer: <whois host>" for the domain's top-level domain as listed in stubs/data/whois-refer.txt,
 * or no object for a top-level domain not listed there.
 */
final class WebWhois implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String domain = "";
        if (query != null && query.startsWith("q=")) {
            domain = URLDecoder.decode(query.substring(2), "UTF-8").toLowerCase(Locale.ROOT);
        }
        String tld = domain.substring(domain.lastIndexOf('.') + 1);
        String refer = null;
        for (String line : ReplacementServer.read("whois-refer.txt").split("\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && !parts[0].startsWith("#") && parts[0].equals(tld)) {
                refer = parts[1];
            }
        }
        StringBuilder body = new StringBuilder("% IANA WHOIS server\n%\n");
        if (refer == null) {
            body.append("% This query returned 0 objects.\n");
        } else {
            body.append("% This query returned 1 object\n\nrefer:        ").append(refer)
                    .append("\n\ndomain:       ").append(tld.toUpperCase(Locale.ROOT)).append('\n');
        }
        ReplacementServer.send(exchange, 200, "text/plain; charset=UTF-8", body.toString());
    }
}
