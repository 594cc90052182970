/*
 * Wraps one authority string as an immutable value whose toString and value both return it
 * unchanged.
 */
package com.taptap.taprtc;

import androidx.annotation.NonNull;

public class Authority {
    private final String authority;

    public Authority(String authority) {
        this.authority = authority;
    }

    @Override
    public @NonNull String toString() {
        return authority;
    }

    public String value() {
        return authority;
    }
}
