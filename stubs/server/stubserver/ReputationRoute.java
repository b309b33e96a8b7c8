package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands for the reputation service's public_link_json2 API (MyWOTClient). Answers
 * GET ...?hosts=a.example/b.example/&callback=process&key=... with the JSONP body
 * process({"a.example":{"target":"a.example","0":[trust,conf],"4":[child,conf],"categories":{"id":conf}}})
 * and no trailing newline. Ratings come from data/ratings.txt; a host not listed there is looked
 * up without its "www." prefix, and a host found in neither form gets no ratings (only "target").
 * The key is ignored.
 */
public final class ReputationRoute implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        Map<String, String[]> ratings = ratings();
        StringBuilder json = new StringBuilder("{");
        for (String host : query.getOrDefault("hosts", "").split("/")) {
            if (host.isEmpty()) {
                continue;
            }
            String[] rating = ratings.get(host);
            if (rating == null && host.startsWith("www.")) {
                rating = ratings.get(host.substring(4));
            }
            if (json.length() > 1) {
                json.append(',');
            }
            json.append('"').append(host).append("\":{\"target\":\"").append(host).append('"');
            if (rating != null) {
                component(json, "0", rating[1]);
                component(json, "4", rating[2]);
                if (!rating[3].equals("-")) {
                    json.append(",\"categories\":{");
                    String[] categories = rating[3].split(",");
                    for (int i = 0; i < categories.length; i++) {
                        String[] idConf = categories[i].split(":");
                        json.append(i > 0 ? "," : "").append('"').append(idConf[0]).append("\":").append(idConf[1]);
                    }
                    json.append('}');
                }
            }
            json.append('}');
        }
        json.append('}');
        String callback = query.get("callback");
        String body = callback == null ? json.toString() : callback + "(" + json + ")";
        ReplacementServer.send(exchange, 200, "application/javascript", body);
    }

    /** Appends "id":[rating,confidence] from a "rating/confidence" field; "-" appends nothing. */
    private static void component(StringBuilder json, String id, String field) {
        if (!field.equals("-")) {
            json.append(",\"").append(id).append("\":[").append(field.replace('/', ',')).append(']');
        }
    }

    /** Host to its fields: host, trust/confidence, child/confidence, categories. */
    private static Map<String, String[]> ratings() throws IOException {
        Map<String, String[]> ratings = new HashMap<>();
        for (String line : ReplacementServer.read("ratings.txt").split("\n")) {
            String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            if (fields.length == 4) {
                ratings.put(fields[0], fields);
            }
        }
        return ratings;
    }
}
