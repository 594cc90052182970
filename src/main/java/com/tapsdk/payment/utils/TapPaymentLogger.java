/*
 * Writes payment log lines under one shared tag at debug, warning or error level, and stack traces
 * at error level.
 */
package com.tapsdk.payment.utils;

import android.util.Log;

public class TapPaymentLogger {

    private static final String TAG = "TapPayment";

    public static void d(String message) {
        // String.valueOf lets a null message print as "null".
        Log.d(TAG, String.valueOf(message));
    }

    public static void w(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void printStackTrace(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
