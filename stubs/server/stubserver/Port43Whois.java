package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stands for the whois servers on port 43 (registries and registrars) that TATTools.performWhoisQuery
 * asks. Each folder stubs/data/whois/<host>/ is one server: a plain ServerSocket on a port chosen
 * at run time, answering a query line "<domain>" with the file <domain>.txt of its folder (a record,
 * or a "Whois Server:" referral to another server), or "No match" when there is none, and then
 * closing the connection. One socket per server, because both hops of a lookup send the same query
 * and only the server asked tells them apart.
 */
final class Port43Whois implements AutoCloseable {

    private final Map<String, ServerSocket> servers = new LinkedHashMap<>();

    Port43Whois() throws IOException {
        File[] folders = new File(ReplacementServer.DATA, "whois").listFiles(File::isDirectory);
        for (File folder : folders) {
            final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
            servers.put(folder.getName(), server);
            Thread accept = new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket client = server.accept();
                        Thread answer = new Thread(() -> answer(client, folder));
                        answer.setDaemon(true);
                        answer.start();
                    } catch (IOException closed) {
                        // the server was closed
                    }
                }
            }, "whois " + folder.getName());
            accept.setDaemon(true);
            accept.start();
        }
    }

    private static void answer(Socket client, File folder) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            String domain = line == null ? "" : line.trim().toLowerCase(Locale.ROOT);
            File record = new File(folder, domain + ".txt");
            String text;
            if (!domain.isEmpty() && !domain.contains("/") && record.isFile()) {
                text = ReplacementServer.read("whois/" + folder.getName() + "/" + record.getName());
            } else {
                text = "No match for \"" + domain.toUpperCase(Locale.ROOT) + "\".\n";
            }
            OutputStream out = socket.getOutputStream();
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
            socket.shutdownOutput();
            // Reads what the client still sends (it ends its query with an extra line separator)
            // before closing, so that the close does not reset the connection before it read all.
            socket.setSoTimeout(1000);
            while (in.read() != -1) {
                // discard
            }
        } catch (IOException ignored) {
            // client gone, or it kept the connection open past the time-out
        }
    }

    /** Points the app's whois queries at these servers: host "localhost", one port per server host. */
    void pointAppHere() {
        System.setProperty("whois.host", "localhost");
        for (Map.Entry<String, ServerSocket> server : servers.entrySet()) {
            System.setProperty("whois.port." + server.getKey(), String.valueOf(server.getValue().getLocalPort()));
        }
    }

    @Override
    public void close() {
        for (ServerSocket server : servers.values()) {
            try {
                server.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
