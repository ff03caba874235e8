/*
 * Replacement for the analytics server, for the tests and the example: a plain HTTP server on this
 * machine, reached by the library through the device proxy (http.proxyHost and http.proxyPort), so
 * that no URL of the library changes. No dependency; run it with
 *   java stubs/analytics/AnalyticsServer.java PORT FOLDER
 * /config answers the event, commit and notice URLs on the request's host and an update interval;
 * the bodies of /event and /commit are recorded in FOLDER/received; /notice answers
 * FOLDER/notices.json; /files/NAME serves FOLDER/files/NAME (the APKs).
 */
package analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class AnalyticsServer {
    public static HttpServer start(int port, final File folder) throws IOException {
        final File received = new File(folder, "received");
        received.mkdirs();
        final AtomicInteger count = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body = exchange.getRequestBody().readAllBytes();
                File file = null;
                byte[] answer = new byte[0];
                if (path.equals("/config")) {
                    String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
                    answer = ("{\"event_url\":\"" + host + "/event\",\"commit_url\":\"" + host + "/commit\","
                            + "\"notice_url\":\"" + host + "/notice\",\"update_interval\":3600000}")
                            .getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/event") || path.equals("/commit")) {
                    file = new File(received, path.substring(1) + "-" + count.incrementAndGet() + ".txt");
                    Files.write(file.toPath(), body);
                } else if (path.equals("/notice")) {
                    file = new File(folder, "notices.json");
                    answer = file.isFile() ? Files.readAllBytes(file.toPath()) : "[]".getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/files/") && (file = new File(folder, path.substring(1))).isFile()) {
                    answer = Files.readAllBytes(file.toPath());
                } else {
                    answer = null;
                }
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                        + (answer == null ? " -> 404" : file == null ? "" : " -> " + file));
                exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null || answer.length == 0 ? -1 : answer.length);
                if (answer != null && answer.length > 0) {
                    exchange.getResponseBody().write(answer);
                }
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("analytics server on 127.0.0.1:" + args[0] + ", folder " + args[1]);
    }
}
