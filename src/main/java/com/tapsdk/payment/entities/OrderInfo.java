/*
 * Holds one order parsed from a JSON object; every field is read with an opt call, so absent keys
 * never throw.
 */
package com.tapsdk.payment.entities;

import com.tds.common.annotation.Keep;

import org.json.JSONObject;

@Keep
public class OrderInfo {

    public String orderId; // 订单id
    public String orderChannel; // 支付渠道
    public String extra; // 额外参数
    public String goodsOpenId; // 商品id
    public int status; // 订单状态
    public boolean isTester; // 是否是测试者

    public OrderInfo(JSONObject jsonObject) {
        // optString turns a missing key into an empty string, not null.
        this.goodsOpenId = jsonObject.optString("goods_open_id");
        this.orderChannel = jsonObject.optString("channel");
        this.orderId = jsonObject.optString("order_id");
        // A missing or non-numeric status gives -1, which matches none of the OrderStatus codes.
        this.status = jsonObject.optInt("status", -1);
        this.isTester = jsonObject.optBoolean("is_tester", false);
        this.extra = jsonObject.optString("extra");
    }
}
