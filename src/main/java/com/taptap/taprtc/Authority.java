package com.taptap.taprtc;

import androidx.annotation.h0;

/**
 * Wraps the authority string passed to a room join; value() and toString() both return it
 * unchanged.
 */
public class Authority {
    private final String authority;

    public Authority(String authority) {
        this.authority = authority;
    }

    @Override
    public @h0 String toString() {
        return authority;
    }

    public String value() {
        return authority;
    }
}
