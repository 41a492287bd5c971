// Stand-in for the servers that can't be had here: the ad network (apps.adnetwork.example), its pixel
// tracker (pixel.tracker.example) and the push-registration service. An HTTP and an HTTPS server on
// 127.0.0.1 answer from the data beside it: zones/<zone>.json holds a zone's ads, img/ the ads' images
// (the tests' own error zones lie in src/test/resources/zones).
// The code's fixed hosts reach it through the JVM's http.proxyHost/http.proxyPort and
// https.proxyHost/https.proxyPort, which start() sets; the HTTPS proxy tunnels CONNECT to the HTTPS
// server. Its certificate, made by keytool in target/, names both hosts, and start() makes the JVM's
// HTTPS connections trust it.
package com.lantano.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StubServer {

    private static final File DATA = new File("stubs/server");
    private static final File[] ZONES = { new File(DATA, "zones"), new File("src/test/resources/zones") };

    private static final File KEYSTORE = new File("target/stub-server.p12");
    private static final char[] KEYSTORE_PASSWORD = "stubserver".toCharArray();

    private final HttpServer server;
    private final HttpsServer httpsServer;
    private final ServerSocket httpsProxy;
    private final List<String> requests = new ArrayList<>();
    private final Map<String, String> registrations = new ConcurrentHashMap<>();

    private StubServer(SSLContext tls) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        httpsServer.createContext("/", this::handle);
        httpsServer.start();
        httpsProxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(this::tunnel);
    }

    /** Starts the servers on free ports and points the JVM's HTTP and HTTPS proxies at them. */
    public static StubServer start() throws IOException, GeneralSecurityException, InterruptedException {
        SSLContext tls = tls();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        StubServer stubServer = new StubServer(tls);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stubServer.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(stubServer.httpsProxy.getLocalPort()));
        return stubServer;
    }

    /** The TLS key and trust of both sides: a self-signed certificate for the code's hosts. */
    private static SSLContext tls() throws IOException, GeneralSecurityException, InterruptedException {
        if (!KEYSTORE.isFile()) {
            KEYSTORE.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=apps.adnetwork.example", "-ext", "SAN=dns:apps.adnetwork.example,dns:pixel.tracker.example",
                    "-storetype", "PKCS12", "-keystore", KEYSTORE.getPath(),
                    "-storepass", new String(KEYSTORE_PASSWORD), "-keypass", new String(KEYSTORE_PASSWORD))
                    .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool could not make " + KEYSTORE);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return tls;
    }

    /** The HTTPS proxy: answers each CONNECT, then pipes the tunnel to the HTTPS server both ways. */
    private void tunnel() {
        while (true) {
            Socket client;
            try {
                client = httpsProxy.accept();
            } catch (IOException e) {
                return;
            }
            daemon(() -> {
                try (Socket from = client; Socket to = new Socket("127.0.0.1", httpsServer.getAddress().getPort())) {
                    InputStream in = from.getInputStream();
                    int head = 0, b;
                    while ((b = in.read()) != -1 && (head = head << 8 | b) != 0x0d0a0d0a) { }
                    from.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    Thread back = daemon(() -> {
                        try {
                            to.getInputStream().transferTo(from.getOutputStream());
                            from.shutdownOutput();
                        } catch (IOException ignored) { }
                    });
                    in.transferTo(to.getOutputStream());
                    to.shutdownOutput();
                    back.join();
                } catch (IOException | InterruptedException ignored) { }
            });
        }
    }

    private static Thread daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The requests served so far, each as its URL with the query string (a path alone when asked directly). */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The push registrations kept, by "app/user". */
    public Map<String, String> registrations() {
        return registrations;
    }

    public void stop() throws IOException {
        server.stop(0);
        httpsServer.stop(0);
        httpsProxy.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        synchronized (this) {
            requests.add(exchange instanceof HttpsExchange ? "https://" + exchange.getRequestHeaders().getFirst("Host") + uri : uri.toString());
        }
        String path = uri.getPath();
        Map<String, String> query = parseQuery(uri.getRawQuery());
        if (path.equals("/sdk/service.php")) {
            // The ad server's answers are made on the fly and sent chunked, with no Content-Length
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zone(query.get("id_zone"), exchange.getRequestHeaders().getFirst("token")));
            }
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

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
