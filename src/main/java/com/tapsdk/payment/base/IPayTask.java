package com.tapsdk.payment.base;

import com.tapsdk.payment.PurchaseCallback;
import com.tapsdk.payment.entities.CreateOrderResult;

/**
 * 支付任务
 */
public interface IPayTask {

    /**
     * One of {@link PayChannel}.
     */
    String getPayChannelType();

    /**
     * Pays the created order; the outcome reaches purchaseCallback once.
     */
    void startPay(CreateOrderResult result, PurchaseCallback purchaseCallback);
}
