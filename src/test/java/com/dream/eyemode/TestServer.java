package com.dream.eyemode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** Local HTTP server that the JVM's proxy setting puts in place of pub.sfgj.org. */
class TestServer implements Closeable {
    static final String VERSION = "/api/version/YOUR_APP_ID";
    static final String PLUGIN = "/api/plugin";
    final List<String> requests = new CopyOnWriteArrayList<>();
    /** A download answered by {@link #slow} holds its second half until this opens. */
    final CountDownLatch gate = new CountDownLatch(1);
    private final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
    private final HttpServer http;

    TestServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", ex -> {
            requests.add(ex.getRequestURI().toString());
            routes.getOrDefault(ex.getRequestURI().getPath(), e -> reply(e, 404, new byte[0])).handle(ex);
        });
        http.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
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
    }
}
