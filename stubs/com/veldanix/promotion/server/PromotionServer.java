package com.veldanix.promotion.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the promotion server, which can't be had here: HTTPS on localhost, with the key of
 * the JVM's javax.net.ssl.keyStore setting. It serves the files of a folder: the waterfall of an
 * app at /<bundle>/<type>.json (as URLHelper builds it) and the media that the waterfalls name.
 * The ETag is the file's SHA-256; a request whose "ETag" header matches gets 304, a missing file
 * 404. X-AppOpen-Enabled is sent on the responses for the apps that the caller names.
 */
public class PromotionServer {
    private final File folder;
    private final HttpsServer server;
    private final Set<String> appOpenBundles = ConcurrentHashMap.newKeySet();
    /** The headers of the last request for each path. */
    public final Map<String, Headers> lastRequests = new ConcurrentHashMap<>();

    public PromotionServer(File folder, int port) throws Exception {
        this.folder = folder;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give URLHelper.serverURL. */
    public String getURL() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void setAppOpen(String bundle, boolean enabled) {
        if (enabled) {
            appOpenBundles.add(bundle);
        } else {
            appOpenBundles.remove(bundle);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        lastRequests.put(path, exchange.getRequestHeaders());
        File file = new File(folder, path);
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String etag;
        try {
            etag = "\"" + new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(body)).toString(16) + "\"";
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("ETag", etag);
        if (appOpenBundles.contains(path.split("/")[1])) {
            exchange.getResponseHeaders().set("X-AppOpen-Enabled", "true");
        }
        if (etag.equals(exchange.getRequestHeaders().getFirst("ETag"))) {
            exchange.sendResponseHeaders(304, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
