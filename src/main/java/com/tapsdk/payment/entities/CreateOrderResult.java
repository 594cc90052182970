/*
 * Holds the order the server created, read from its JSON answer. A missing key leaves an empty
 * string, and a missing is_tester reads as false.
 */
package com.tapsdk.payment.entities;

import com.tds.common.annotation.Keep;

import org.json.JSONObject;

@Keep
public class CreateOrderResult {

    public String orderId; // 订单id
    public String orderChannel; // 支付渠道
    public String payUrl; // 渠道支付参数: 支付宝订单串, 微信预支付JSON, 或二维码图片(base64)
    public boolean isTester; // 是否是测试者

    public CreateOrderResult(JSONObject jsonObject) {
        this.orderId = jsonObject.optString("order_id");
        this.orderChannel = jsonObject.optString("channel");
        this.payUrl = jsonObject.optString("pay_url");
        this.isTester = jsonObject.optBoolean("is_tester", false);
    }
}
