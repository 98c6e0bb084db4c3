// Stand-in for the store's servers, which no machine here can reach: the static server's
// stores.json, served over TLS from a data file, and the store API's device-token registration, over
// plain HTTP and over TLS. The hosts file beside it (-Djdk.net.hosts.file) points the store's host
// names at this machine, and the build's key store (javax.net.ssl.keyStore and trustStore) gives the
// TLS key that the app trusts.
package com.bridenix.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public class StoreServer {
    public static final String SESSION_COOKIE = "sessionid";

    private final HttpServer server;
    private final HttpsServer tlsServer;
    private final File storesFile;
    /** device_id to device_token, as registered */
    public final Map<String, String> deviceTokens = new ConcurrentHashMap<String, String>();
    /** Headers, query and body of the last request, as received */
    public volatile Headers lastHeaders;
    public volatile String lastQuery;
    public volatile String lastBody;
    /** The HTTP status of the answers */
    public volatile int status = 200;

    public StoreServer(int port, int tlsPort, File storesFile) throws Exception {
        this.storesFile = storesFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mobileV4/register-device-token/", this::registerDeviceToken);
        tlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), tlsPort), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        tlsServer.createContext("/mobile-responses/test/stores.json", this::stores);
        tlsServer.createContext("/mobileV4/register-device-token/", this::registerDeviceToken);
    }

    public void start() {
        server.start();
        tlsServer.start();
    }

    public void stop() {
        server.stop(0);
        tlsServer.stop(0);
    }

    private void stores(HttpExchange exchange) throws IOException {
        receive(exchange);
        send(exchange, Files.readAllBytes(storesFile.toPath()));
    }

    private void registerDeviceToken(HttpExchange exchange) throws IOException {
        receive(exchange);
        Map<String, String> params = parseForm(lastBody);
        String token = params.get("device_token");
        if (!"POST".equals(exchange.getRequestMethod()) || token == null || token.isEmpty()) {
            send(exchange, "{\"err_msg\":\"A POST with a device_token is required\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        deviceTokens.put(String.valueOf(params.get("device_id")), token);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + UUID.randomUUID() + "; Path=/");
        send(exchange, "{\"err_msg\":\"\",\"success_msg\":\"Device token registered\"}".getBytes(StandardCharsets.UTF_8));
    }

    private void receive(HttpExchange exchange) throws IOException {
        lastHeaders = exchange.getRequestHeaders();
        lastQuery = exchange.getRequestURI().getRawQuery();
        lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
