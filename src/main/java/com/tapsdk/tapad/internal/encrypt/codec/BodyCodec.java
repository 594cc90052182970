/*
 * Copies a request body into an in-memory buffer to read it back as bytes or as UTF-8 text.
 */
package com.tapsdk.tapad.internal.encrypt.codec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.RequestBody;
import okio.Buffer;

/**
 * Reads a request body back as bytes or as UTF-8 text.
 */
public class BodyCodec {

    /**
     * Private, so the class is never instantiated.
     */
    private BodyCodec() {
    }

    public static byte[] toBytes(RequestBody body) throws IOException {
        Buffer buffer = new Buffer();
        // The whole body is buffered at once, so a large body costs its full size in memory.
        body.writeTo(buffer);
        return buffer.readByteArray();
    }

    public static String toText(RequestBody body) throws IOException {
        return new String(toBytes(body), StandardCharsets.UTF_8);
    }
}
