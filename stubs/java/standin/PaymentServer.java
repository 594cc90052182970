/*
 * Stand-in for the payment server (billing): a plain HTTP server on loopback, built on the JDK's
 * com.sun.net.httpserver. It lists the channels it was given, creates orders per channel, answers
 * order status (orders stay unpaid) and offers SDK package updates. Errors answer a non-200 status
 * with {"code":..,"msg":..}.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Each route runs inside guarded, which turns a thrown Failure into its own status and any other
 * exception into 500, and always closes the exchange. POST /pay/order stores the order under a
 * sequential id (order_1, order_2, ...) in a concurrent map, and GET reads it back by its order_id
 * query. Both answers are copies, so pay_url and status never enter the stored order. SDK packages
 * sit in a TreeMap that is read and written under the instance lock, so its last key is always the
 * newest version.
 */
public class PaymentServer {
    /** Status code of an order that is waiting for payment. */
    public static final int STATUS_PENDING = 2;

    private final HttpServer server;
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final TreeMap<Long, byte[]> sdkPackages = new TreeMap<>();
    private final AtomicInteger orderSeq = new AtomicInteger();
    private volatile JSONArray channels = new JSONArray();
    private volatile boolean tester;

    public PaymentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/pay/channels", guarded(this::channels));
        server.createContext("/pay/order", guarded(this::order));
        server.createContext("/sdk/", guarded(this::sdk));
        server.start();
    }

    /** The address clients are pointed at, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The channel list to answer, as a JSON array of {text, type, folder, tag}. */
    public void setChannels(JSONArray channels) {
        this.channels = channels;
    }

    /** Whether orders are made for a tester account. */
    public void setTester(boolean tester) {
        this.tester = tester;
    }

    /** Offers an SDK package (the zip the shell installs) as the given version. */
    public synchronized void publishSdk(long versionCode, byte[] zip) {
        sdkPackages.put(versionCode, zip);
    }

    /** The status an order reports; orders stay unpaid here. */
    protected int statusOf(String orderId) {
        return STATUS_PENDING;
    }

    private interface Route {
        void handle(HttpExchange exchange) throws Exception;
    }

    private static final class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private HttpHandler guarded(Route route) {
        return exchange -> {
            try {
                route.handle(exchange);
            } catch (Failure f) {
                fail(exchange, f.code, f.getMessage());
            } catch (Exception e) {
                fail(exchange, 500, String.valueOf(e));
            } finally {
                exchange.close();
            }
        };
    }

    private void channels(HttpExchange exchange) throws Exception {
        Map<String, String> query = query(exchange);
        if (!query.containsKey("sku_id")) {
            throw new Failure(400, "sku_id missing");
        }
        reply(exchange, 200, new JSONObject().put("channels", channels));
    }

    private void order(HttpExchange exchange) throws Exception {
        if ("POST".equals(exchange.getRequestMethod())) {
            JSONObject body = new JSONObject(read(exchange.getRequestBody()));
            String channel = body.optString("channel");
            String orderId = "order_" + orderSeq.incrementAndGet();
            String payUrl;
            switch (channel) {
                case "ALI_APP_PAY":
                    payUrl = "app_id=2021000000000000&out_trade_no=" + orderId
                            + "&total_amount=" + body.optString("amount") + "&subject=" + body.optString("sku_id");
                    break;
                case "WX_APP_PAY":
                    payUrl = new JSONObject().put("app_id", "wx0000000000000000").put("partner_id", "1900000109")
                            .put("prepay_id", "wx" + orderId).put("package_value", "Sign=WXPay")
                            .put("nonce_str", Integer.toHexString(orderId.hashCode()))
                            .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                            .put("sign", "stand-in").toString();
                    break;
                case "WX_NATIVE_PAY":
                    payUrl = qrImage();
                    break;
                default:
                    throw new Failure(400, "unknown channel: " + channel);
            }
            JSONObject order = new JSONObject().put("order_id", orderId).put("channel", channel)
                    .put("goods_open_id", body.optString("sku_id")).put("is_tester", tester)
                    .put("extra", body.optString("extra"));
            orders.put(orderId, order);
            reply(exchange, 200, new JSONObject(order.toString()).put("pay_url", payUrl));
        } else {
            String orderId = query(exchange).get("order_id");
            JSONObject order = orderId == null ? null : orders.get(orderId);
            if (order == null) {
                throw new Failure(404, "order not found: " + orderId);
            }
            reply(exchange, 200, new JSONObject(order.toString()).put("status", statusOf(orderId)));
        }
    }

    /** GET /sdk/latest answers the newest version and its address; GET /sdk/{version}.zip the package. */
    private void sdk(HttpExchange exchange) throws Exception {
        String name = exchange.getRequestURI().getPath().substring("/sdk/".length());
        synchronized (this) {
            if (name.equals("latest")) {
                // With no package published, latest answers version_code 0 and no url.
                JSONObject answer = new JSONObject().put("version_code", 0);
                if (!sdkPackages.isEmpty()) {
                    long newest = sdkPackages.lastKey();
                    answer.put("version_code", newest).put("url", url() + "/sdk/" + newest + ".zip");
                }
                reply(exchange, 200, answer);
                return;
            }
            byte[] zip = null;
            if (name.matches("\\d+\\.zip")) {
                zip = sdkPackages.get(Long.parseLong(name.substring(0, name.length() - 4)));
            }
            if (zip == null) {
                throw new Failure(404, "no package " + name);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, zip.length);
            exchange.getResponseBody().write(zip);
        }
    }

    /** A plain square as a base64 PNG, the QR code image of a WeChat native order. */
    private static String qrImage() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.BLACK);
        g.fillRect(8, 8, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static Map<String, String> query(HttpExchange exchange) throws Exception {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                // A pair without '=' or with an empty name is skipped, and a repeated name keeps
                // its last value.
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void fail(HttpExchange exchange, int code, String message) throws IOException {
        try {
            reply(exchange, code, new JSONObject().put("code", code).put("msg", message));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
