package com.tapsdk.payment.model;

import com.tds.common.entities.TapConfig;
import com.tds.common.net.exception.ServerException;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.Subscriber;

import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One synchronous call to the payment server at the address TapConfig holds, made when the
 * Observable is subscribed. An error answer ({"code","msg"} with a non-200 status) becomes a
 * ServerException; a transport failure is passed on as it is.
 */
abstract class PaymentRequest<T> implements Observable.OnSubscribe<T> {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final TapConfig tapConfig;

    PaymentRequest(TapConfig tapConfig) {
        this.tapConfig = tapConfig;
    }

    /** The request for the server's base url, e.g. a path and query added to it. */
    abstract Request build(HttpUrl baseUrl) throws Exception;

    abstract T parse(JSONObject answer) throws Exception;

    @Override
    public void call(Subscriber<? super T> subscriber) {
        T result;
        try {
            Request request = build(HttpUrl.get(tapConfig.serverUrl));
            try (Response response = CLIENT.newCall(request).execute()) {
                ResponseBody body = response.body();
                String text = body == null ? "" : body.string();
                if (!response.isSuccessful()) {
                    JSONObject error = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
                    throw new ServerException(error.optString("msg", response.code() + " " + response.message()));
                }
                result = parse(new JSONObject(text));
            }
        } catch (Exception e) {
            subscriber.onError(e);
            return;
        }
        subscriber.onNext(result);
        subscriber.onCompleted();
    }
}
