/*
 * Encrypts the body of each outgoing OkHttp request with the given CryptoStrategy before it is
 * sent on. Requests without a body pass through untouched. A protobuf body is read as bytes,
 * encrypted, and sent with a protobuf Content-Type and a "tap_cryptor" Content-Encoding header.
 * Any other body is read as text, encrypted as a string, and sent as UTF-8 plain text with an
 * explicit Content-Length.
 */
package com.tapsdk.tapad.internal.encrypt;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.internal.encrypt.codec.BodyCodec;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class EncryptInterceptor implements Interceptor {
    private final CryptoStrategy crypto;

    public EncryptInterceptor(CryptoStrategy crypto) {
        this.crypto = crypto;
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        RequestBody requestBody = request.body();
        if (requestBody == null) {
            return chain.proceed(request);
        }
        String encrypted;
        // This default type applies unless the protobuf branch below replaces it.
        MediaType contentType = MediaType.parse("text/plain; charset=utf-8");
        // The strategy is checked only after bodyless requests have returned, so a request without
        // a body goes through even when crypto is null.
        if (crypto == null) {
            throw new IllegalArgumentException("No encryption strategy");
        } else if ((request.body() != null && request.body().contentType() != null && request.body().contentType().toString().equals("application/x-protobuf"))) {
            contentType = MediaType.parse("application/x-protobuf");
            try {
                byte[] bytes = BodyCodec.toBytes(requestBody);
                encrypted = crypto.encryptBytes(bytes);
            } catch (Exception e) {
                e.printStackTrace();
                // Encryption failures surface as an unchecked RuntimeException with a fixed
                // message, not as an IOException.
                throw new RuntimeException("encrypt fail");
            }
        } else {
            String plaintext = BodyCodec.toText(requestBody);
            try {
                encrypted = crypto.encryptString(plaintext);
            } catch (Exception e) {
                throw new RuntimeException("encrypt fail");
            }
        }

        // Both branches yield a String, so the protobuf body is also sent as that string's encoded
        // bytes.
        RequestBody body = RequestBody.create(contentType, encrypted);

        Request.Builder requestBuilder = request.newBuilder();
        // The same test runs on the original request, so the headers chosen agree with the branch
        // taken above.
        if ((request.body() != null && request.body().contentType() != null && request.body().contentType().toString().equals("application/x-protobuf"))) {
            requestBuilder.header("Content-Type", "application/x-protobuf")
                    .header("Content-Encoding", "tap_cryptor");
        } else {
            requestBuilder.header("Content-Type", "text/plain; charset=utf-8")
                    .header("Content-Length", String.valueOf(body.contentLength()));
        }
        // The original HTTP method is kept; only the body and headers change.
        requestBuilder.method(request.method(), body);
        return chain.proceed(requestBuilder.build());
    }

}
