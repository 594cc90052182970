/*
 * Receives WeChat's pay response and turns it into the local broadcasts that AbsAppPayTask listens
 * for. onCreate and onNewIntent hand the intent to the shared IWXAPI from WXApiHelper, which calls
 * back into onResp. onResp maps errCode to a success, cancel or error action, broadcasts it with
 * errStr as the message, and finishes with no transition animation. While alive, the activity also
 * listens for WeChat's refresh broadcast and registers the app id again each time it arrives.
 */
package com.tapsdk.payment.impl.wechat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.tapsdk.payment.utils.TapPaymentLogger;
import com.tapsdk.payment.utils.WXApiHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import tds.androidx.annotation.Nullable;
import tds.androidx.core.content.LocalBroadcastManager;

/**
 * 微信支付的回调页面
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;
    private BroadcastReceiver wxBroadcastReceiver;

    private void sendResult(String action, String extraMessage){
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("extra_appPayErrorMessage", extraMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // WechatPayTaskImpl initializes this shared API when it is absent; if it is still
            // null, the intent is ignored and no result is broadcast from here.
            wxApi = WXApiHelper.getInstance().getWxApi();
            if (wxApi != null){
                wxApi.handleIntent(getIntent(), this);
            }
        } catch (Exception e) {
            TapPaymentLogger.e("wxApi handleIntent exception: " + e);
        }

        // 注册BroadcastReceiver
        IntentFilter intentFilter = new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        wxBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (wxApi != null) {
                        wxApi.registerApp(WXApiHelper.getInstance().wxAppId);
                    }
                } catch (Exception e) {
                    TapPaymentLogger.e("onReceive WeChat refresh wxapp action and registerApp error: " + e);
                }
            }
        };
        // Uses Context.registerReceiver rather than the local manager, so broadcasts from other
        // apps can reach it; onDestroy removes it.
        registerReceiver(wxBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        if (wxBroadcastReceiver != null) {
            unregisterReceiver(wxBroadcastReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current before the new intent is handled.
        setIntent(intent);
        if (wxApi != null){
            wxApi.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp != null) {
            TapPaymentLogger.d("wechat pay onResp type: " + baseResp.getType() +
                    ", errCode: " + baseResp.errCode);
            String action;
            // ERR_OK gives success and ERR_USER_CANCEL gives cancel; every other code becomes an
            // error.
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    action = "action_appPaySuccess";
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    action = "action_appPayCancel";
                    break;
                default:
                    action = "action_appPayError";
                    break;
            }
            // errStr becomes the message, which AbsAppPayTask passes on only for the error action.
            sendResult(action, baseResp.errStr);
        } else {
            TapPaymentLogger.e("wechat pay onResp null result.");
        }
        // Runs whether or not a response arrived, so the activity always closes once onResp is
        // called.
        overridePendingTransition(0, 0);
        finish();
    }
}
