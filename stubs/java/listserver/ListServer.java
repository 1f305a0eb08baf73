/*
 * Stand-in for the VPN list server, which can't be had here: a small HTTPS server that answers
 * GET .../<key> with the gzip of <data folder>/<key>.json, 404 when there is none, and prints each
 * request. Its key and certificate are in stubs/listserver.p12; the app trusts that certificate
 * through src/main/res/raw/appcobber_store.
 *
 * Run on its own from the repository's top: java stubs/java/listserver/ListServer.java [PORT [DATA FOLDER]]
 */
package listserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ListServer {

    static final String KEY_FILE = "stubs/listserver.p12";
    static final char[] KEY_PASSWORD = "changeit".toCharArray();

    /** Starts the server on the loopback address; port 0 takes a free one (see getAddress()). */
    public static HttpsServer start(int port, File dataFolder) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_FILE)) {
            keys.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEY_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File list = new File(dataFolder, path.substring(path.lastIndexOf('/') + 1) + ".json");
            int code = "GET".equals(exchange.getRequestMethod()) ? (list.isFile() ? 200 : 404) : 405;
            System.out.println("list server: " + exchange.getRequestMethod() + " " + path + " -> " + code);
            if (code != 200) {
                exchange.sendResponseHeaders(code, -1);
            } else {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(body)) {
                    gzip.write(Files.readAllBytes(list.toPath()));
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                exchange.sendResponseHeaders(200, body.size());
                exchange.getResponseBody().write(body.toByteArray());
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
                new File(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("list server: https://localhost:" + server.getAddress().getPort() + "/list/<key>");
    }
}
