package com.tapsdk.payment.utils;

import android.os.SystemClock;

/**
 * Tells a click that follows the previous one too closely (a double tap) so it can be ignored.
 */
public class FastClickHelper {

    private static final long MIN_CLICK_INTERVAL_MS = 500;
    private long lastClickTime = -1;

    public boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = lastClickTime >= 0 && now - lastClickTime < MIN_CLICK_INTERVAL_MS;
        lastClickTime = now;
        return fast;
    }
}
