package com.dream.eyemode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/** Local HTTP server that the JVM's proxy settings put in place of pub.sfgj.org, for http and, through {@link #tls}, https. */
class TestServer implements Closeable {
    static final String VERSION = "/api/version/YOUR_APP_ID";
    static final String PLUGIN = "/api/plugin";
    /** Request URIs as they came: absolute (http://…) through the HTTP proxy, the path alone through TLS. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /** A download answered by {@link #slow} holds its second half until this opens. */
    final CountDownLatch gate = new CountDownLatch(1);
    private final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final ServerSocket tls;

    TestServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", ex -> {
            requests.add(ex.getRequestURI().toString());
            routes.getOrDefault(ex.getRequestURI().getPath(), e -> reply(e, 404, new byte[0])).handle(ex);
        });
        http.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
        tls = tls(http.getAddress().getPort());
    }

    /**
     * Stands for pub.sfgj.org's TLS: the https proxy setting points at a socket that answers CONNECT, ends TLS with a
     * key made here for that name (which the JVM then trusts), and passes the plain requests to the server at backend.
     */
    static ServerSocket tls(int backend) throws Exception {
        Path store = Path.of("target", "pub.p12");
        if (!Files.exists(store)) {
            new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-keyalg", "RSA", "-dname", "CN=pub.sfgj.org", "-ext", "SAN=dns:pub.sfgj.org",
                    "-keystore", store.toString(), "-storepass", "password").inheritIO().start().waitFor();
        }
        System.setProperty("javax.net.ssl.trustStore", store.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "password");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(store.toFile(), "password".toCharArray()), "password".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client, context, backend)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        }).start();
        return proxy;
    }

    private static void tunnel(Socket client, SSLContext context, int backend) {
        try (Socket server = new Socket(InetAddress.getLoopbackAddress(), backend); Socket plain = client) {
            InputStream in = plain.getInputStream();
            for (int last = 0, b = in.read(); b >= 0 && !(b == '\n' && last == '\n'); b = in.read()) {
                if (b != '\r') last = b;
            }
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket secure = (SSLSocket) context.getSocketFactory().createSocket(plain, "pub.sfgj.org", plain.getPort(), true);
            secure.setUseClientMode(false);
            new Thread(() -> {
                try {
                    secure.getInputStream().transferTo(server.getOutputStream());
                    server.shutdownOutput();
                } catch (IOException ignored) {
                }
            }).start();
            server.getInputStream().transferTo(secure.getOutputStream());
            secure.close();
        } catch (IOException ignored) {
        }
    }

    TestServer answer(String path, int status, byte[] body, long delayMillis) {
        routes.put(path, ex -> {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException ignored) {
            }
            reply(ex, status, body);
        });
        return this;
    }

    TestServer json(String path, String json) {
        return answer(path, 200, json.getBytes(StandardCharsets.UTF_8), 0);
    }

    void slow(String path, byte[] body) {
        routes.put(path, ex -> {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body, 0, body.length / 2);
            ex.getResponseBody().flush();
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
            ex.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
            ex.close();
        });
    }

    boolean saw(String part) {
        return requests.stream().anyMatch(r -> r.contains(part));
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    @Override
    public void close() {
        gate.countDown();
        http.stop(0);
        try {
            tls.close();
        } catch (IOException ignored) {
        }
    }
}
