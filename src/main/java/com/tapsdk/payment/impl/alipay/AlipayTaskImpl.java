/*
 * Starts an Alipay payment by launching AlipayTaskActivity with the order's payUrl as the Alipay
 * order string, plus its tester flag. The result returns through the broadcast receiver registered
 * by AbsAppPayTask.
 */
package com.tapsdk.payment.impl.alipay;

import android.app.Activity;
import android.content.Intent;

import com.tapsdk.payment.PurchaseCallback;
import com.tapsdk.payment.base.AbsAppPayTask;
import com.tapsdk.payment.base.PayChannel;
import com.tapsdk.payment.entities.CreateOrderResult;

/**
 * 支付宝支付任务
 */
public class AlipayTaskImpl extends AbsAppPayTask {

    public AlipayTaskImpl(Activity activity) {
        super(activity);
    }

    @Override
    public String getPayChannelType(){
        return PayChannel.ALIPAY;
    }

    @Override
    public void startPay(CreateOrderResult result, PurchaseCallback purchaseCallback){
        // Stores the callback first, so the activity-null error below can reach it.
        super.startPay(result, purchaseCallback);
        if (activity == null) {
            // Uses the same error code 1 that the receiver uses; sendResult also tears the task
            // down.
            sendResult(1, "activity is null");
            return;
        }
        Intent intent = new Intent(activity, AlipayTaskActivity.class);
        intent.putExtra("extra_appPayOrderInfo", result.payUrl);
        intent.putExtra("extra_appPayUserIsTester", result.isTester);
        activity.startActivity(intent);
    }
}
