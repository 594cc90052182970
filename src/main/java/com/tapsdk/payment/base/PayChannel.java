package com.tapsdk.payment.base;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import tds.androidx.annotation.NonNull;

/**
 * 渠道标记
 */
@Retention(RetentionPolicy.SOURCE)
public @interface PayChannel{
    // 微信app支付
    @NonNull
    String WECHAT_PAY = "WX_APP_PAY";
    // 支付宝支付
    @NonNull
    String ALIPAY = "ALI_APP_PAY";
    // 微信Native支付
    @NonNull
    String WECHAT_NATIVE_PAY = "WX_NATIVE_PAY";
}
