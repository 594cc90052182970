package com.tapsdk.payment.utils;

import com.alipay.sdk.app.EnvUtils;

public class AliPayApiHelper {

    /**
     * Testers pay in Alipay's sandbox, everyone else online.
     */
    public static void setEnv(boolean isTester) {
        EnvUtils.setEnv(isTester ? EnvUtils.EnvEnum.SANDBOX : EnvUtils.EnvEnum.ONLINE);
    }
}
