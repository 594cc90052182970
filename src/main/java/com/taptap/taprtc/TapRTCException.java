package com.taptap.taprtc;

/**
 * A failed voice-room call; getCode() tells which (the voice engine's code, or a negative one of
 * this library, -1 when none is given).
 */
public class TapRTCException extends Exception {
    private final int code;

    public TapRTCException(int code, String message) {
        super(message);
        this.code = code;
    }

    public TapRTCException(String message) {
        this(-1, message);
    }

    public TapRTCException(String message, Throwable cause) {
        super(message, cause);
        this.code = -1;
    }

    public int getCode() {
        return code;
    }
}
