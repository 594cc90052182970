package com.taptap.payment.api;

import android.app.Activity;

import com.taptap.payment.api.bean.Order;

/**
 * Static helpers that forward to the appId overloads with a null appId.
 */
public final class PaymentUtils {

    /**
     * 根据 Id array 批量查询商品信息列表
     * @param itemIdArray 商品 id
     * */
    public static void queryItems(ITapPayment payment, String[] itemIdArray, ITapPayment.Callback callback) {
        // Passing null selects the "appId may be null" overload documented in ITapPayment.
        payment.queryItems(null, itemIdArray, callback);
    }

    /**
     * 支付功能入口
     * @param itemId 商品 id
     * @param count 购买数量
     * @param extInfo 客户端额外信息
     * */
    public static void requestPayFlow(ITapPayment payment, Activity activity, String itemId, int count, String extInfo, ITapPayment.PayCallback callback) {
        payment.requestPayFlow(activity, null, itemId, count, extInfo, callback);
    }

    /**
     * 拉起当前用户的订单记录页面
     * */
    public static void openUserOrderList(ITapPayment payment, Activity activity) {
        payment.openUserOrderList(activity, null);
    }

    /**
     * 用订单的 id 和 token 消耗此订单
     * */
    public static void consumeOrder(ITapPayment payment, Order order, ITapPayment.Callback callback) {
        // Takes only the order's id and token; a null order throws before any call is made.
        payment.consumeOrder(order.id, order.token, callback);
    }
}
