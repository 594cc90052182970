package com.taptap.taprtc.net;

/**
 * A call to the voice backend that failed: no answer, an error status, or an unreadable answer.
 */
public class TapNetException extends Exception {
    public TapNetException(String message) {
        super(message);
    }

    public TapNetException(String message, Throwable cause) {
        super(message, cause);
    }
}
