/*
 * Builds the payment server's two deferred order requests: one creates an order for a product and
 * channel, the other reads an order back by id. Each is sent when its Observable is subscribed,
 * and the JSON answer is parsed into an entity. Both use the TapConfig the caller passes, so the
 * address is fixed per call rather than read from the global config.
 */
package com.tapsdk.payment.model;

import com.tapsdk.payment.entities.BillingFlowParams;
import com.tapsdk.payment.entities.CreateOrderResult;
import com.tapsdk.payment.entities.OrderInfo;
import com.tds.common.entities.TapConfig;
import com.tds.common.reactor.Observable;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class OrderModel {

    /**
     * POST pay/order {"sku_id","channel","amount"}: creates the order and the channel's pay
     * parameters.
     */
    public static Observable<CreateOrderResult> createCNOrder(TapConfig tapConfig, final BillingFlowParams params,
                                                              final String channel) {
        // Building the body can throw JSONException, and PaymentRequest's call catches it and
        // hands it to the subscriber's onError.
        return Observable.create(new PaymentRequest<CreateOrderResult>(tapConfig) {
            @Override
            Request build(HttpUrl baseUrl) throws JSONException {
                // amount is sent as the string given, for example "6", not as a number.
                String body = new JSONObject().put("sku_id", params.skuId).put("channel", channel)
                        .put("amount", params.priceAmount).toString();
                // Sent as a POST with a UTF-8 JSON content type.
                return new Request.Builder().url(baseUrl.newBuilder().addPathSegments("pay/order").build())
                        .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), body)).build();
            }

            @Override
            CreateOrderResult parse(JSONObject answer) {
                return new CreateOrderResult(answer);
            }
        });
    }

    /**
     * GET pay/order?order_id= : the order with its status.
     */
    public static Observable<OrderInfo> queryOrderInfo(TapConfig tapConfig, final String orderId) {
        // Uses the same path as order creation; the GET method and the order_id query tell the two
        // apart.
        return Observable.create(new PaymentRequest<OrderInfo>(tapConfig) {
            @Override
            Request build(HttpUrl baseUrl) {
                return new Request.Builder().url(baseUrl.newBuilder().addPathSegments("pay/order")
                        .addQueryParameter("order_id", orderId).build()).build();
            }

            @Override
            OrderInfo parse(JSONObject answer) {
                return new OrderInfo(answer);
            }
        });
    }
}
