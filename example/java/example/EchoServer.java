/*
 * Runs a local HTTP server on a free loopback port and records each request's Content-Type and
 * UTF-8 body as one string in a queue, which callers read after sending, until stop shuts the
 * server down.
 */
package example;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** A loopback server that keeps what each request carried (content type and body). */
class EchoServer {
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final HttpServer server;

    EchoServer() throws IOException {
        // Port 0 lets the system pick a free port, and url reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A request without a Content-Type header is recorded as "null body=...". The line is
            // queued before the response is sent, so it is already there when the client's call
            // returns.
            received.add(exchange.getRequestHeaders().getFirst("Content-Type") + " body="
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/events";
    }

    void stop() {
        server.stop(0);
    }
}
