/*
 * Runs an Alipay payment in its own activity and reports the outcome by local broadcast. onCreate
 * reads the order string and tester flag from the launching intent. alipay then runs the SDK's
 * blocking payV2 on an IO thread and receives the result map back on the main thread.
 * parsePaymentResult maps resultStatus to a success, cancel or error action. sendResult broadcasts
 * that action to the receiver AbsAppPayTask registered, then finishes. A missing intent, an empty
 * order string and any thrown error are also reported through sendResult as errors.
 */
package com.tapsdk.payment.impl.alipay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.tapsdk.payment.utils.AliPayApiHelper;
import com.tapsdk.payment.utils.TapPaymentLogger;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.Subscriber;
import com.tds.common.reactor.Subscription;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;

import java.util.Map;

import tds.androidx.annotation.Nullable;
import tds.androidx.core.content.LocalBroadcastManager;

/**
 * 启动支付宝支付并以本地广播回传支付结果
 */
public class AlipayTaskActivity extends Activity {

    /**
     * Held only so onDestroy can unsubscribe.
     */
    private Subscription subscription;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            sendResult("action_appPayError",
                    "made an exception while start Alipay, payment params is null");
            return;
        }
        String orderInfoStr = intent.getStringExtra("extra_appPayOrderInfo");
        // The tester flag goes to AliPayApiHelper before the payment starts; a missing extra
        // counts as false.
        AliPayApiHelper.setEnv(intent.getBooleanExtra("extra_appPayUserIsTester", false));
        alipay(orderInfoStr);
    }

    private void alipay(final String orderInfoStr) {
        // Null and empty order strings both stop here.
        if (TextUtils.isEmpty(orderInfoStr)) {
            sendResult("action_appPayError",
                    "made an exception while start Alipay, orderInfoStr is null");
            return;
        }
        try {
            // PayTask is built on the calling thread with this activity; only the payV2 call moves
            // to the IO thread.
            PayTask alipay = new PayTask(this);
            subscription = Observable.create(new Observable.OnSubscribe<Map<String, String>>() {
                        @Override
                        public void call(Subscriber<? super Map<String, String>> subscriber) {
                            // payV2 blocks until the Alipay flow ends, which is why this body runs
                            // under Schedulers.io().
                            subscriber.onNext(alipay.payV2(orderInfoStr, true));
                            subscriber.onCompleted();
                        }
                    }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Map<String, String>>() {
                        @Override
                        public void call(Map<String, String> resultMap) {
                            // Runs on the main thread because of observeOn, so sendResult and
                            // finish happen there.
                            if (resultMap != null) {
                                parsePaymentResult(resultMap);
                            } else {
                                sendResult("action_appPayError",
                                        "Alipay result error, resultMap is null");
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // Errors thrown by payV2 arrive here, not in the outer catch, because
                            // they happen on the IO thread after alipay has returned.
                            String alipayV2CatchError = "alipay V2 catch an error: " + throwable;
                            TapPaymentLogger.e(alipayV2CatchError);
                            sendResult("action_appPayError", alipayV2CatchError);
                        }
                    });
        } catch (Throwable e) {
            // Only sees failures on the calling thread, while building PayTask or subscribing.
            String errorMessage = "start Alipay catch an error: " + e;
            TapPaymentLogger.e(errorMessage);
            sendResult("action_appPayError", errorMessage);
        }
    }

    private void parsePaymentResult(Map<String, String> resultMap) {
        if (resultMap == null) {
            return;
        }
        // Starts as an error, so any status other than 9000 or 6001, including a missing one, is
        // broadcast as an error.
        String action = "action_appPayError", extraMessage = "";
        try {
            String resultStatus = resultMap.get("resultStatus");
            // memo is preferred as the message; when it is empty, the raw status is sent instead.
            // For example, an empty memo with status 4000 gives action_appPayError with message
            // 4000.
            extraMessage = resultMap.get("memo");
            if (TextUtils.isEmpty(extraMessage)){
                extraMessage = resultStatus;
            }
            if ("9000".equals(resultStatus)) {
                action = "action_appPaySuccess";
            } else if ("6001".equals(resultStatus)) {
                action = "action_appPayCancel";
            } else if ("6002".equals(resultStatus)) {
                action = "action_appPayError";
            }
        } catch (Exception e) {
            // A throw here comes from the map lookups, before action is changed, so the broadcast
            // stays an error carrying the exception text.
            extraMessage = "parse alipay result map error: " + e;
            TapPaymentLogger.e(extraMessage);
        }
        sendResult(action, extraMessage);
    }

    /**
     * Every result uses the extra key extra_appPayErrorMessage, even success, but AbsAppPayTask
     * reads it only for the error action.
     */
    private void sendResult(String action, String extraMessage){
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("extra_appPayErrorMessage", extraMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Each result call also closes this activity.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops a payV2 result that is still in flight from being delivered to a
        // destroyed activity, so no result is broadcast in that case.
        if (subscription != null && !subscription.isUnsubscribed()){
            subscription.unsubscribe();
        }
    }
}
