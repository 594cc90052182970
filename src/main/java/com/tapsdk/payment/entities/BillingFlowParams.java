package com.tapsdk.payment.entities;

import com.tds.common.annotation.Keep;

import java.io.Serializable;

/**
 * The product the payment sheet sells: the server lists channels and creates the order by skuId
 * and priceAmount; skuName and priceAmount are shown.
 */
@Keep
public class BillingFlowParams implements Serializable {

    public String skuId; // 商品id
    public String skuName; // 商品名称
    public String priceAmount; // 价格, 例如 "6"

    public BillingFlowParams(String skuId, String skuName, String priceAmount) {
        this.skuId = skuId;
        this.skuName = skuName;
        this.priceAmount = priceAmount;
    }
}
