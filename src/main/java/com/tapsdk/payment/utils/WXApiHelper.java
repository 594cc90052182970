package com.tapsdk.payment.utils;

import android.app.Activity;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Holds the one WeChat API of the app and the app id it was registered with.
 */
public class WXApiHelper {

    private static final WXApiHelper INSTANCE = new WXApiHelper();

    public volatile String wxAppId;
    private volatile IWXAPI wxApi;

    public static WXApiHelper getInstance() {
        return INSTANCE;
    }

    public IWXAPI getWxApi() {
        return wxApi;
    }

    public void initWXApi(Activity activity, String appId) {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, appId);
        api.registerApp(appId);
        wxAppId = appId;
        wxApi = api;
    }
}
