/*
 * Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask (billing, not served): plays the Alipay
 * cashier. payV2 checks the order string (app_id, out_trade_no, total_amount; "4000" with a memo
 * when one is missing), then answers unpaid: resultStatus "6001", the user left the cashier
 * without paying, which is what happens when nobody pays. Only test code may set another answer.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    /** The cashier's answer to a valid order: resultStatus and memo. */
    public static volatile String answerStatus = "6001";
    public static volatile String answerMemo = "user left the cashier without paying";

    public PayTask(Activity activity) {
    }

    /** The real cashier blocks until the user is done, so callers run this off the main thread. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> order = new HashMap<>();
        for (String pair : orderInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                order.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        Map<String, String> result = new HashMap<>();
        if (TextUtils.isEmpty(order.get("app_id")) || TextUtils.isEmpty(order.get("out_trade_no"))
                || TextUtils.isEmpty(order.get("total_amount"))) {
            result.put("resultStatus", "4000");
            result.put("memo", "order info is missing app_id, out_trade_no or total_amount");
            return result;
        }
        result.put("resultStatus", answerStatus);
        result.put("memo", answerMemo);
        return result;
    }
}
