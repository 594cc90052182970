/*
 * Builds the deferred request for the pay channels a product offers; nothing is sent until the
 * returned Observable is subscribed.
 */
package com.tapsdk.payment.model;

import com.tapsdk.payment.entities.BillingFlowParams;
import com.tapsdk.payment.entities.ChannelData;
import com.tds.common.TapCommon;
import com.tds.common.reactor.Observable;

import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class ChannelModel {

    /**
     * GET pay/channels?sku_id= : the channels the product can be paid with.
     */
    public static Observable<ChannelData> getPayChannels(final BillingFlowParams params) {
        // The server address comes from the global TapCommon config at this call, unlike
        // OrderModel, whose callers pass one in.
        return Observable.create(new PaymentRequest<ChannelData>(TapCommon.getTapConfig()) {
            @Override
            Request build(HttpUrl baseUrl) {
                return new Request.Builder().url(baseUrl.newBuilder().addPathSegments("pay/channels")
                        .addQueryParameter("sku_id", params.skuId).build()).build();
            }

            @Override
            ChannelData parse(JSONObject answer) {
                return new ChannelData(answer);
            }
        });
    }
}
