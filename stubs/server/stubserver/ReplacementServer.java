package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Local replacement of the outside services the browser calls (they can't be reached here). One
 * HTTP server on this machine, on a port chosen at run time; each service is a route answering
 * from the data files in stubs/data. {@link #pointAppHere()} sets the system properties that the
 * app's clients read for their base URLs. Used by the tests and the start command.
 */
public final class ReplacementServer implements AutoCloseable {

    /** Data files the routes answer from. */
    public static final File DATA = new File("stubs/data");

    private final HttpServer http;
    private final Port43Whois port43Whois = new Port43Whois();

    public ReplacementServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        route(HostsListRoute.PATH, new HostsListRoute());
        route("/0.4/public_link_json2", new ReputationRoute());
        route("/whois", new WebWhois());
        route("/scorecard/", new ScorecardFeed());
        route("/translate", new Translation());
        route("/feeds/", new FeedRoute());
        route("/video/", new VideoRoute());
        http.start();
    }

    /** Adds a route: every request whose path starts with {@code path} goes to the handler. */
    public ReplacementServer route(String path, HttpHandler handler) {
        http.createContext(path, handler);
        return this;
    }

    /** http://localhost:port, without a trailing slash. */
    public String baseUrl() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    /** Points the app's clients at this server. */
    public void pointAppHere() {
        System.setProperty("hphosts.url", baseUrl() + HostsListRoute.PATH);
        System.setProperty("mywot.url", baseUrl() + "/0.4/public_link_json2?hosts=");
        System.setProperty("whois.url", baseUrl() + "/whois?q=");
        port43Whois.pointAppHere();
        System.setProperty("scorecard.url", baseUrl() + "/scorecard/");
        System.setProperty("translate.url", baseUrl() + "/translate");
    }

    @Override
    public void close() {
        http.stop(0);
        port43Whois.close();
    }

    /** Reads a data file as UTF-8 text. */
    public static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
    }

    /** Sends a whole response with the given status and content type. */
    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
