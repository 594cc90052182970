/*
 * Starts an HTTP server on a free loopback port and queues one Hit for each request it receives. A
 * test points a client at url(path), then takes the requests back in arrival order with next().
 * Every request is answered with status 200 and no body. close stops the server, so URLs built
 * from it no longer reach a listener.
 */
package com.tapsdk.tapad.internal;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A loopback HTTP server that records each request it gets. */
public class Recorder implements AutoCloseable {
    /**
     * One recorded request. The header map is the exchange's own, whose keys keep only the first
     * letter capitalised, e.g. "X-Ad" is stored as "X-ad".
     */
    public static class Hit {
        public String method, path, body;
        public Map<String, java.util.List<String>> headers;
    }

    private final HttpServer server;
    /**
     * The server's handler thread fills this queue and next() drains it on the test thread; the
     * queue is unbounded, so add never blocks the handler.
     */
    private final BlockingQueue<Hit> hits = new LinkedBlockingQueue<>();

    public Recorder() throws IOException {
        // Port 0 lets the system pick any free port, and a backlog of 0 keeps the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The context "/" matches every path, so all requests reach this one handler.
        server.createContext("/", exchange -> {
            Hit hit = new Hit();
            hit.method = exchange.getRequestMethod();
            hit.path = exchange.getRequestURI().toString();
            hit.headers = exchange.getRequestHeaders();
            // The body is read in full before responding; a bodyless request such as a GET gives
            // the empty string.
            hit.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            hits.add(hit);
            // Length -1 declares no response body, so closing the exchange ends the reply.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Waits up to five seconds and returns null on timeout, so a request that never came fails the
     * caller instead of hanging it.
     */
    public Hit next() throws InterruptedException {
        return hits.poll(5, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
