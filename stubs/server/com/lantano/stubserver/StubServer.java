// Stand-in for the servers that can't be had here: the ad network (apps.adnetwork.example), its pixel
// tracker (pixel.tracker.example) and the push-registration service. One HTTP server on 127.0.0.1
// answers from the data beside it: zones/<zone>.json holds a zone's ads, img/ the ads' images (the
// tests' own error zones lie in src/test/resources/zones).
// The code's fixed hosts reach it through the JVM's http.proxyHost/http.proxyPort, which start() sets.
package com.lantano.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServer {

    private static final File DATA = new File("stubs/server");
    private static final File[] ZONES = { new File(DATA, "zones"), new File("src/test/resources/zones") };

    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private final Map<String, String> registrations = new ConcurrentHashMap<>();

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free port and points the JVM's HTTP proxy at it. */
    public static StubServer start() throws IOException {
        StubServer stubServer = new StubServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stubServer.port()));
        return stubServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The requests served so far, each as its URI with the query string. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The push registrations kept, by "app/user". */
    public Map<String, String> registrations() {
        return registrations;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        synchronized (this) {
            requests.add(uri.toString());
        }
        String path = uri.getPath();
        Map<String, String> query = parseQuery(uri.getRawQuery());
        if (path.equals("/sdk/service.php")) {
            answer(exchange, 200, zone(query.get("id_zone"), exchange.getRequestHeaders().getFirst("token")));
        } else if (path.startsWith("/sdk/img/") && new File(DATA, "img/" + new File(path).getName()).isFile()) {
            answer(exchange, 200, Files.readAllBytes(new File(DATA, "img/" + new File(path).getName()).toPath()));
        } else if (path.equals("/sdk/pixel.php") || path.startsWith("/pixel.php")) {
            answer(exchange, 200, new byte[0]);
        } else if (path.equals("/push/register.php")) {
            answer(exchange, 200, register(query).getBytes(StandardCharsets.UTF_8));
        } else {
            answer(exchange, 404, new byte[0]);
        }
    }

    private static byte[] zone(String zoneId, String token) throws IOException {
        String body = "{\"status\":\"KO\",\"data\":{\"msg\":\"Unknown zone " + zoneId + "\"}}";
        if (token == null || token.isEmpty()) {
            body = "{\"status\":\"KO\",\"data\":{\"msg\":\"Missing token\"}}";
        } else if (zoneId != null && zoneId.matches("[A-Za-z0-9_]+")) {
            for (File zones : ZONES) {
                File zone = new File(zones, zoneId + ".json");
                if (zone.isFile()) {
                    String ads = new String(Files.readAllBytes(zone.toPath()), StandardCharsets.UTF_8);
                    body = "{\"status\":\"OK\",\"data\":" + ads.trim() + "}";
                }
            }
        }
        return body.getBytes(StandardCharsets.UTF_8);
    }

    private String register(Map<String, String> query) {
        String reg = query.get("reg"), app = query.get("app"), user = query.get("user");
        if (reg == null || reg.isEmpty() || app == null || app.isEmpty() || user == null || user.isEmpty()) {
            return "0";
        }
        registrations.put(app + "/" + user, reg);
        return "11";
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    // Every answer carries a Content-Length: AdRequest reads exactly that many characters.
    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
