/*
 * Stand-in for the downloaded payment SDK package (billing): the entry class its config.json names.
 * It answers unpaid: an item for each id asked, a pay flow that creates no order, and orders it never
 * made are not found. Its activities start from the Intents that name them.
 */
package com.taptap.payment.sdk;

import android.app.Activity;
import android.content.Intent;

import com.taptap.payment.api.ITapPayment;
import com.taptap.payment.api.bean.Item;
import com.taptap.payment.api.bean.Order;

public class PaymentSdk implements ITapPayment {
    public static final String ORDER_LIST_ACTIVITY = "com.taptap.payment.sdk.OrderListActivity";

    @Override
    public void queryItems(String[] itemIdArray, Callback<Item[]> callback) {
        queryItems(null, itemIdArray, callback);
    }

    @Override
    public void queryItems(String appId, String[] itemIdArray, Callback<Item[]> callback) {
        Item[] items = new Item[itemIdArray.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new Item();
            items[i].id = itemIdArray[i];
        }
        callback.onFinish(items);
    }

    @Override
    public void requestPayFlow(Activity activity, String itemId, int count, String extInfo, PayCallback callback) {
        requestPayFlow(activity, null, itemId, count, extInfo, callback);
    }

    @Override
    public void requestPayFlow(Activity activity, String appId, String itemId, int count, String extInfo, PayCallback callback) {
        String msg = "no payment is taken for " + itemId;
        callback.onError(new Error(Error.Code.ORDER_CREATE_FAILED, msg), msg);
    }

    @Override
    public void openUserOrderList(Activity activity) {
        openUserOrderList(activity, null);
    }

    @Override
    public void openUserOrderList(Activity activity, String appId) {
        startActivity(activity, new Intent().setClassName(activity, ORDER_LIST_ACTIVITY).putExtra("app_id", appId));
    }

    @Override
    public void consumeOrder(String orderId, String token, Callback<Order> callback) {
        queryOrder(orderId, callback);
    }

    @Override
    public void consumeOrder(Order order, Callback<Order> callback) {
        consumeOrder(order.id, order.token, callback);
    }

    @Override
    public void queryOrder(String orderId, Callback<Order> callback) {
        callback.onError(new Error(Error.Code.ORDER_NOT_FOUND, "order not found: " + orderId));
    }

    public void startActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
