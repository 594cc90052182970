/*
 * Base for app payment tasks. The constructor registers a local broadcast receiver for three
 * result actions, and startPay stores the caller's callback. Whichever result arrives is mapped to
 * a code (0 for success, 2 for cancel, 1 for anything else) and passed to the callback. sendResult
 * then calls cancel, which unregisters the receiver and clears the activity, receiver and
 * callback, so the callback receives at most one result. Subclasses call super.startPay before
 * reporting anything; otherwise the callback is still null and the result is dropped.
 */
package com.tapsdk.payment.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tapsdk.payment.PurchaseCallback;
import com.tapsdk.payment.entities.CreateOrderResult;

import tds.androidx.core.content.LocalBroadcastManager;

/**
 * 抽象支付任务
 */
public abstract class AbsAppPayTask implements IPayTask {

    protected Activity activity;
    protected PurchaseCallback purchaseCallback;
    private BroadcastReceiver paymentResultReceiver;

    public AbsAppPayTask(Activity activity) {
        this.activity = activity;
        // The receiver exists from construction, so a result broadcast that arrives before
        // startPay still tears the task down, with no callback to receive it.
        paymentResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                switch (action) {
                    case "action_appPaySuccess":
                        sendResult(0, "");
                        break;
                    case "action_appPayCancel":
                        sendResult(2, "user cancel");
                        break;
                    // Covers action_appPayError; the message is read from the extra that both pay
                    // activities put on every result broadcast.
                    default:
                        String message = intent.getStringExtra("extra_appPayErrorMessage");
                        sendResult(1, message);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_appPaySuccess");
        intentFilter.addAction("action_appPayCancel");
        intentFilter.addAction("action_appPayError");
        // Registered with the activity's LocalBroadcastManager, so only broadcasts sent in-process
        // through that manager reach it, such as those from AlipayTaskActivity and
        // WXPayEntryActivity.
        LocalBroadcastManager.getInstance(activity).registerReceiver(paymentResultReceiver, intentFilter);
    }

    /**
     * The null checks let this run again after a result has already torn the task down.
     */
    public void cancel() {
        if (activity != null && paymentResultReceiver != null){
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(paymentResultReceiver);
        }
        activity = null;
        paymentResultReceiver = null;
        purchaseCallback = null;
    }

    protected void sendResult(int code, String message) {
        if (purchaseCallback != null) {
            purchaseCallback.onPurchaseUpdated(code, message);
        }
        // Tearing down right after delivery means no later broadcast reaches this task.
        cancel();
    }

    @Override
    public void startPay(CreateOrderResult result, PurchaseCallback purchaseCallback){
        this.purchaseCallback = purchaseCallback;
    }
}
