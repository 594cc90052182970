/*
 * Writes ad warnings to the platform log under one fixed tag.
 */
package com.tapsdk.tapad.internal.utils;

import android.util.Log;

public class TapADLogger {
    private static final String TAG = "TapAD";

    private TapADLogger() {
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }
}
