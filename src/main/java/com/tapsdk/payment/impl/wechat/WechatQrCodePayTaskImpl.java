/*
 * Handles WeChat Native payment by showing AppPayQrCodeDialogFragment, built from the order's
 * payUrl and orderId, over the task's activity. Nothing is reported from here; the callback stored
 * by super.startPay waits for a result broadcast to the receiver AbsAppPayTask registered.
 */
package com.tapsdk.payment.impl.wechat;

import android.app.Activity;
import android.app.DialogFragment;

import com.tapsdk.payment.PurchaseCallback;
import com.tapsdk.payment.base.AbsAppPayTask;
import com.tapsdk.payment.base.PayChannel;
import com.tapsdk.payment.entities.CreateOrderResult;
import com.tapsdk.payment.ui.app.AppPayQrCodeDialogFragment;

/**
 * 微信Native支付任务
 */
public class WechatQrCodePayTaskImpl extends AbsAppPayTask {

    public WechatQrCodePayTaskImpl(Activity activity) {
        super(activity);
    }

    @Override
    public String getPayChannelType(){
        return PayChannel.WECHAT_NATIVE_PAY;
    }

    @Override
    public void startPay(CreateOrderResult result, PurchaseCallback purchaseCallback){
        super.startPay(result, purchaseCallback);
        DialogFragment payDialogFragment =
                AppPayQrCodeDialogFragment.newInstance(result.payUrl, result.orderId);
        if (!payDialogFragment.isAdded()) {
            // Shown through the activity's platform fragment manager under a fixed tag.
            payDialogFragment.show(activity.getFragmentManager(), "AppPayQrCodeDialogFragment");
        }
    }
}
