package com.taptap.taprtc.gme;

import com.taptap.taprtc.TapRTCException;

public class GMEErrorHelper {
    /**
     * Throws a TapRTCException carrying a voice engine result code other than 0 (success).
     */
    public static void checkGMEError(int code) throws TapRTCException {
        if (code != 0) {
            throw new TapRTCException(code, "Voice engine error " + code);
        }
    }
}
