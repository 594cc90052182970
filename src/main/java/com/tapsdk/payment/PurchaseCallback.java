package com.tapsdk.payment;

/**
 * Outcome of a pay task: code 0 success, 1 error (message says why), 2 user cancel.
 */
public interface PurchaseCallback {

    void onPurchaseUpdated(int code, String message);
}
