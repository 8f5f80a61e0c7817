// Part of the stand-in for the game server, which can't be had (see StandInServer).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The web services on 127.0.0.1: the report form (each report is kept as a file under
 * DATA/reports and answered "response=!1") and what the client's updater fetches
 * (/game/update/latest.properties and the file it names). Other services add their own paths
 * through getServer().createContext(...).
 */
public class HttpService {

    static final String UPDATE_FILE = "client-update.txt";

    private final HttpServer server;
    private final Path dataDir;
    private final AtomicInteger reportCount = new AtomicInteger();

    public HttpService(ServerState state, int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/game/service/report.php", this::onReport);
        server.createContext("/game/update/latest.properties", exchange ->
                reply(exchange, 200, "version=" + state.getRequiredClientVersion() + "\nfile=" + UPDATE_FILE + "\n"));
        server.createContext("/game/update/" + UPDATE_FILE, exchange ->
                reply(exchange, 200, "Stand-in update package: the stand-in server has no newer client to give.\n"));
    }

    public HttpServer getServer() {
        return server;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void onReport(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 405, "response=!4\n");
            return;
        }
        Map<String, String> form = new LinkedHashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        StringBuilder text = new StringBuilder();
        form.forEach((key, value) -> text.append(key).append(": ").append(value.replace("\n", "\n    ")).append('\n'));

        Path dir = dataDir.resolve("reports");
        Files.createDirectories(dir);
        Path file = dir.resolve("report-" + System.currentTimeMillis() + "-" + reportCount.incrementAndGet() + ".txt");
        Files.writeString(file, text, StandardCharsets.UTF_8);
        System.out.println("report kept in " + file);
        reply(exchange, 200, "response=!1\n");
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (var out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
