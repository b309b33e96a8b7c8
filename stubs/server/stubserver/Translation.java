package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;

/**
 * Stands for the text translation service the app's YandexQuery calls (GET with the parameters
 * text and lang). No translator is at hand, so it answers the JSON the caller reads, with the text
 * marked as translated into the asked language: {"code":200,"lang":"fr","text":["[fr] <text>"]}.
 */
final class Translation implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String text = "";
        String lang = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (pair.startsWith("text=")) {
                text = value;
            } else if (pair.startsWith("lang=")) {
                lang = value;
            }
        }
        String body = "{\"code\":200,\"lang\":" + json(lang) + ",\"text\":[" + json("[" + lang + "] " + text) + "]}";
        ReplacementServer.send(exchange, 200, "application/json; charset=UTF-8", body);
    }

    private static String json(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
