/*
 * Stand-in for the voice backend (what TapRTCSyncRequestImpl calls): a plain HTTP server on
 * loopback, built on the JDK's com.sun.net.httpserver. Calls are POSTs of a JSON object:
 *   /initialize {app_id, app_key, open_id, device_id} -> {app_id, open_id: the user's numeric id}
 *   /openid     {open_id: a numeric id}               -> {open_id: the user it belongs to}
 *   /token      {open_id, room_id, authority}          -> {room_id, token}
 * Each open id gets one numeric id, the same each time. A token is the base64 of the JSON object
 * {open_id: numeric id, room_id, authority}. Errors answer a non-200 status with {"code":..,"msg":..}.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class VoiceServer {
    private final HttpServer server;
    private final Map<String, String> numericIds = new HashMap<>();
    private final Map<String, String> openIds = new HashMap<>();

    public VoiceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address clients are pointed at, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The numeric id of an open id: given on first use, the same after. */
    public synchronized String idOf(String openId) {
        String id = numericIds.get(openId);
        if (id == null) {
            id = String.valueOf(10001 + numericIds.size());
            numericIds.put(openId, id);
            openIds.put(id, openId);
        }
        return id;
    }

    private synchronized String openIdOf(String numericId) {
        return openIds.get(numericId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new IllegalArgumentException("POST only");
            }
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            answer = new JSONObject();
            if (path.equals("/initialize")) {
                field(body, "app_key");
                field(body, "device_id");
                answer.put("app_id", field(body, "app_id")).put("open_id", idOf(field(body, "open_id")));
            } else if (path.equals("/openid")) {
                String openId = openIdOf(field(body, "open_id"));
                if (openId == null) {
                    status = 404;
                    answer.put("code", status).put("msg", "unknown id " + body.get("open_id"));
                } else {
                    answer.put("open_id", openId);
                }
            } else if (path.equals("/token")) {
                String roomId = field(body, "room_id");
                JSONObject token = new JSONObject().put("open_id", idOf(field(body, "open_id")))
                        .put("room_id", roomId).put("authority", field(body, "authority"));
                answer.put("room_id", roomId).put("token", Base64.getEncoder()
                        .encodeToString(token.toString().getBytes(StandardCharsets.UTF_8)));
            } else {
                status = 404;
                answer.put("code", status).put("msg", "no call " + path);
            }
        } catch (Exception e) {
            status = 400;
            answer = new JSONObject(Map.of("code", status, "msg", String.valueOf(e.getMessage())));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A field the call needs: present and not empty. */
    private static String field(JSONObject body, String name) {
        String value = body.optString(name);
        if (value.isEmpty()) {
            throw new IllegalArgumentException(name + " missing");
        }
        return value;
    }
}
