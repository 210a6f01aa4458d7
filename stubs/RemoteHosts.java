/*
 * Stand-in for the app's remote hosts (evvono.com, bp-apk-bsd.pages.dev, tipsaudit.com,
 * sports.bzzoiro.com, api-backend.example, site-assets.example), compiled for the tests and the
 * start only; stubs/hosts points those names at 127.0.0.1. An HTTPS server on 127.0.0.1:443, with
 * the key in the JVM's trust store (stubs/hosts.p12), answers GET https://HOST/PATH?QUERY with the
 * file DATA/HOST/PATH/QUERY, or DATA/HOST/PATH/index when there is no query: image/png when the
 * file starts with the PNG signature, else application/json, and 404 when there is no such file.
 */
package com.evvono.combined;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RemoteHosts {
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    private final HttpsServer server;

    public RemoteHosts(final File data) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(in, password); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            File file = new File(new File(data, exchange.getRequestHeaders().getFirst("Host") + uri.getRawPath()), uri.getRawQuery() == null ? "index" : uri.getRawQuery());
            if (!file.isFile()) { exchange.sendResponseHeaders(404, -1); exchange.close(); return; }
            byte[] body = Files.readAllBytes(file.toPath());
            boolean png = body.length >= PNG.length && Arrays.equals(Arrays.copyOf(body, PNG.length), PNG);
            exchange.getResponseHeaders().set("Content-Type", png ? "image/png" : "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
    }

    public void stop() { server.stop(0); }
}
