/*
 * Sends requests through an OkHttpClient whose only interceptor is an EncryptInterceptor, then
 * checks at a Recorder what actually arrived. The test strategy leaves a visible mark on each
 * path. JSON text is expected reversed and relabelled as plain text, protobuf bytes base64-encoded
 * with Content-Encoding "tap_cryptor", and a GET unchanged. With a null strategy, a request with a
 * body is expected to fail.
 */
package com.tapsdk.tapad.internal.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.tapsdk.tapad.internal.Recorder;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class EncryptInterceptorTest {

    /** Reverses text and base64-encodes bytes, so each path shows in what arrives. */
    private static final CryptoStrategy CRYPTO = new CryptoStrategy() {
        @Override
        public String encryptBytes(byte[] bytes) {
            return Base64.getEncoder().encodeToString(bytes);
        }

        @Override
        public String encryptString(String text) {
            return new StringBuilder(text).reverse().toString();
        }
    };

    /**
     * A fresh client is built per call, so a test can pair the interceptor with another strategy,
     * including null.
     */
    private static OkHttpClient client(CryptoStrategy crypto) {
        return new OkHttpClient.Builder().addInterceptor(new EncryptInterceptor(crypto)).build();
    }

    @Test
    public void encryptsBodiesAndPassesBodylessRequests() throws Exception {
        try (Recorder server = new Recorder()) {
            OkHttpClient client = client(CRYPTO);
            client.newCall(new Request.Builder().url(server.url("/text"))
                    .post(RequestBody.create(MediaType.parse("application/json"), "{\"a\":1}")).build()).execute().close();
            Recorder.Hit text = server.next();
            // The seven-character JSON {"a":1} read backwards, with the opening brace now last.
            assertEquals("}1:\"a\"{", text.body);
            // The JSON media type is replaced. The header is looked up under the key form the
            // server stores.
            assertEquals("text/plain; charset=utf-8", text.headers.get("Content-type").get(0));
            // Reversing keeps the byte count, so Content-Length stays at 7.
            assertEquals("7", text.headers.get("Content-length").get(0));

            byte[] proto = {8, 1, 18, 2, 'h', 'i'};
            client.newCall(new Request.Builder().url(server.url("/proto"))
                    .post(RequestBody.create(MediaType.parse("application/x-protobuf"), proto)).build()).execute().close();
            Recorder.Hit pb = server.next();
            assertEquals(Base64.getEncoder().encodeToString(proto), pb.body);
            // startsWith lets a charset suffix follow the original protobuf media type.
            assertTrue(pb.headers.get("Content-type").get(0).startsWith("application/x-protobuf"));
            assertEquals("tap_cryptor", pb.headers.get("Content-encoding").get(0));

            client.newCall(new Request.Builder().url(server.url("/get?x=1")).build()).execute().close();
            Recorder.Hit get = server.next();
            assertEquals("GET", get.method);
            assertEquals("/get?x=1", get.path);
            // An empty body and no Content-Encoding show that the bodyless GET passed through
            // untouched.
            assertEquals("", get.body);
            assertNull(get.headers.get("Content-encoding"));

            // With no strategy, executing a request that has a body is expected to throw
            // IllegalArgumentException out of execute.
            assertThrows(IllegalArgumentException.class, () -> client(null).newCall(new Request.Builder()
                    .url(server.url("/text")).post(RequestBody.create(null, "x".getBytes(StandardCharsets.UTF_8)))
                    .build()).execute());
        }
    }
}
