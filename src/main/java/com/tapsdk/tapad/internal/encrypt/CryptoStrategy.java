package com.tapsdk.tapad.internal.encrypt;

/**
 * Encrypts request bodies for EncryptInterceptor; the interceptor's caller hands one in.
 */
public interface CryptoStrategy {

    String encryptBytes(byte[] bytes) throws Exception;

    String encryptString(String text) throws Exception;
}
