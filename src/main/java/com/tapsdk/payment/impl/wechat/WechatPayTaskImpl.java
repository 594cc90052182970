/*
 * Starts a WeChat in-app payment. The order's payUrl holds a JSON object that is parsed into a
 * PayReq. The shared IWXAPI is created from its app id if none exists, and the request is sent to
 * the WeChat app. When sendReq succeeds, the method returns and the result arrives later through
 * WXPayEntryActivity's broadcast. Every other outcome is reported at once as code 1 with a
 * message.
 */
package com.tapsdk.payment.impl.wechat;

import android.app.Activity;
import android.text.TextUtils;

import com.tapsdk.payment.PurchaseCallback;
import com.tapsdk.payment.base.AbsAppPayTask;
import com.tapsdk.payment.base.PayChannel;
import com.tapsdk.payment.entities.CreateOrderResult;
import com.tapsdk.payment.utils.TapPaymentLogger;
import com.tapsdk.payment.utils.WXApiHelper;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信App支付任务
 */
public class WechatPayTaskImpl extends AbsAppPayTask {

    public WechatPayTaskImpl(Activity activity) {
        super(activity);
    }

    @Override
    public String getPayChannelType(){
        return PayChannel.WECHAT_PAY;
    }

    /**
     * Always returns a request: invalid JSON only logs a warning and leaves the fields unset, and
     * missing keys become empty strings.
     */
    private PayReq parseOrderInfoStr(String orderInfoStr){
        PayReq request = new PayReq();
        try {
            JSONObject jsonObject = new JSONObject(orderInfoStr);
            request.appId = jsonObject.optString("app_id");
            request.partnerId = jsonObject.optString("partner_id");
            request.prepayId = jsonObject.optString("prepay_id");
            request.packageValue = jsonObject.optString("package_value");
            request.nonceStr = jsonObject.optString("nonce_str");
            request.timeStamp = jsonObject.optString("timestamp");
            request.sign = jsonObject.optString("sign");
        } catch (JSONException e) {
            TapPaymentLogger.w("parseOrderInfoStr generate request error: " + e);
        }
        return request;
    }

    @Override
    public void startPay(CreateOrderResult result, PurchaseCallback purchaseCallback){
        super.startPay(result, purchaseCallback);
        String errorMessage;
        if (activity == null){
            errorMessage = "activity is null";
            sendResult(1, errorMessage);
            return;
        }
        PayReq request = parseOrderInfoStr(result.payUrl);
        // isEmpty rejects both an unset app id and an empty one.
        if (!TextUtils.isEmpty(request.appId)) {
            // The API is created only once; later orders reuse it even if their app id differs.
            if (WXApiHelper.getInstance().getWxApi() == null){
                WXApiHelper.getInstance().initWXApi(activity, request.appId);
            }
            try {
                IWXAPI wxApi = WXApiHelper.getInstance().getWxApi();
                if (wxApi != null) {
                    if (wxApi.isWXAppInstalled()) {
                        // On true, nothing is reported here; the outcome comes later from
                        // WXPayEntryActivity's broadcast.
                        if (!wxApi.sendReq(request)) {
                            errorMessage = "WeChat Pay send request return false";
                        } else {
                            return;
                        }
                    } else {
                        errorMessage = "WeChat app not installed";
                    }
                } else {
                    errorMessage = "not initialized IWXApi instance";
                }
            } catch (Throwable throwable) {
                TapPaymentLogger.e("wxApi sendReq error: " + throwable);
                // The throwable's text becomes the error message.
                errorMessage = throwable.toString();
            }
        } else {
            errorMessage = "Wechat Pay AppID is empty";
        }
        // Every failure branch ends here, and sendResult unregisters the receiver, so no later
        // broadcast reaches this task.
        sendResult(1, errorMessage);
    }
}
