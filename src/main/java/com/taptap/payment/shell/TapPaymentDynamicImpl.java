package com.taptap.payment.shell;

import android.app.Activity;
import android.content.Intent;

import com.taptap.payment.api.ITapPayment;
import com.taptap.payment.api.bean.Item;
import com.taptap.payment.api.bean.Order;

/**
 * The ITapPayment the host gets from {@link TapPaySDKLoader#getSDK()}: forwards every call to the
 * loaded SDK package.
 */
public class TapPaymentDynamicImpl implements ITapPayment {
    private final ITapPayment sdk;

    TapPaymentDynamicImpl(ITapPayment sdk) {
        this.sdk = sdk;
    }

    @Override
    public void queryItems(String[] itemIdArray, Callback<Item[]> callback) {
        sdk.queryItems(itemIdArray, callback);
    }

    @Override
    public void queryItems(String appId, String[] itemIdArray, Callback<Item[]> callback) {
        sdk.queryItems(appId, itemIdArray, callback);
    }

    @Override
    public void requestPayFlow(Activity activity, String itemId, int count, String extInfo, PayCallback callback) {
        sdk.requestPayFlow(activity, itemId, count, extInfo, callback);
    }

    @Override
    public void requestPayFlow(Activity activity, String appId, String itemId, int count, String extInfo, PayCallback callback) {
        sdk.requestPayFlow(activity, appId, itemId, count, extInfo, callback);
    }

    @Override
    public void openUserOrderList(Activity activity) {
        sdk.openUserOrderList(activity);
    }

    @Override
    public void openUserOrderList(Activity activity, String appId) {
        sdk.openUserOrderList(activity, appId);
    }

    @Override
    public void consumeOrder(String orderId, String token, Callback<Order> callback) {
        sdk.consumeOrder(orderId, token, callback);
    }

    @Override
    public void consumeOrder(Order order, Callback<Order> callback) {
        sdk.consumeOrder(order, callback);
    }

    @Override
    public void queryOrder(String orderId, Callback<Order> callback) {
        sdk.queryOrder(orderId, callback);
    }

    /**
     * Hands an Intent for one of the package's activities to the package, which starts it. The
     * package's classes are not known to the shell, so the call goes by name.
     */
    public void startActivity(Activity activity, Intent intent) {
        try {
            sdk.getClass().getMethod("startActivity", Activity.class, Intent.class).invoke(sdk, activity, intent);
        } catch (Exception e) {
            throw new IllegalStateException("the SDK package cannot start " + intent, e);
        }
    }
}
