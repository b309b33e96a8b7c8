package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands for the hosts-list update server that HpHostsClient calls (a placeholder host in the
 * code). The list's numbered snapshots are the files stubs/data/hosts/N.txt (hosts-file lines,
 * "127.0.0.1 domain"; '#' starts a comment). GET &lt;base&gt;/&lt;version&gt; answers
 * {"code":200,"current_version":V,"new_domains":[...],"removed_domains":[...]}: V is the newest
 * snapshot, and the arrays are the difference from snapshot version-1 to snapshot V (the whole
 * list for version 1, empty arrays when nothing is newer than the version asked for).
 */
final class HostsListRoute implements HttpHandler {

    static final String PATH = "/hphosts/";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int requested;
        try {
            requested = Integer.parseInt(exchange.getRequestURI().getPath().substring(PATH.length()));
        } catch (NumberFormatException e) {
            ReplacementServer.send(exchange, 404, "text/plain", "no such version");
            return;
        }
        int newest = newestSnapshot();
        List<String> added = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        if (requested <= newest) {
            List<String> from = snapshot(requested - 1);
            List<String> to = snapshot(newest);
            for (String domain : to) {
                if (!from.contains(domain)) {
                    added.add(domain);
                }
            }
            for (String domain : from) {
                if (!to.contains(domain)) {
                    removed.add(domain);
                }
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", 200);
        body.put("current_version", newest);
        body.put("new_domains", added);
        body.put("removed_domains", removed);
        ReplacementServer.send(exchange, 200, "application/json", new Gson().toJson(body));
    }

    private static int newestSnapshot() {
        int newest = 0;
        for (String name : new File(ReplacementServer.DATA, "hosts").list()) {
            if (name.matches("\\d+\\.txt")) {
                newest = Math.max(newest, Integer.parseInt(name.substring(0, name.length() - 4)));
            }
        }
        return newest;
    }

    /** The host names of snapshot n; none before the first snapshot. */
    private static List<String> snapshot(int n) throws IOException {
        List<String> domains = new ArrayList<>();
        if (!new File(ReplacementServer.DATA, "hosts/" + n + ".txt").exists()) {
            return domains;
        }
        for (String line : ReplacementServer.read("hosts/" + n + ".txt").split("\n")) {
            String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            if (fields.length >= 2) {
                domains.add(fields[1]);
            }
        }
        return domains;
    }
}
