/*
 * Stand-in for the WeChat SDK's com.tencent.mm.opensdk.openapi.WXAPIFactory (billing, not served):
 * makes an IWXAPI that plays the installed WeChat app. sendReq checks the payment request (the
 * registered app id and every field filled in) and answers it the way WeChat does, by an Intent
 * to the app's <package>.wxapi.WXPayEntryActivity; handleIntent reads that Intent back into a
 * BaseResp for onResp. The answer is unpaid (ERR_USER_CANCEL, the user closed WeChat's pay page);
 * only test code may set another.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;

public class WXAPIFactory {

    /** WeChat's answer to a valid payment request. */
    public static volatile int answerCode = BaseResp.ErrCode.ERR_USER_CANCEL;
    public static volatile String answerText;

    private static final String EXTRA_TYPE = "_wxapi_resp_type";
    private static final String EXTRA_CODE = "_wxapi_resp_errcode";
    private static final String EXTRA_TEXT = "_wxapi_resp_errstr";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new WeChatApp(context.getApplicationContext(), appId);
    }

    private static final class WeChatApp implements IWXAPI {
        private final Context context;
        private final String appId;
        private volatile String registeredAppId;

        WeChatApp(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            if (TextUtils.isEmpty(appId) || (this.appId != null && !this.appId.equals(appId))) {
                return false;
            }
            registeredAppId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!(req instanceof PayReq)) {
                return false;
            }
            PayReq pay = (PayReq) req;
            for (String field : new String[]{pay.appId, pay.partnerId, pay.prepayId, pay.packageValue,
                    pay.nonceStr, pay.timeStamp, pay.sign}) {
                if (TextUtils.isEmpty(field)) {
                    return false;
                }
            }
            if (!pay.appId.equals(registeredAppId)) {
                return false;
            }
            Intent answer = new Intent()
                    .setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(EXTRA_TYPE, req.getType())
                    .putExtra(EXTRA_CODE, answerCode)
                    .putExtra(EXTRA_TEXT, answerText);
            context.startActivity(answer);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra(EXTRA_CODE)) {
                return false;
            }
            BaseResp resp = new BaseResp(intent.getIntExtra(EXTRA_TYPE, 0));
            resp.errCode = intent.getIntExtra(EXTRA_CODE, BaseResp.ErrCode.ERR_COMM);
            resp.errStr = intent.getStringExtra(EXTRA_TEXT);
            handler.onResp(resp);
            return true;
        }
    }
}
