/*
 * Shows a payment QR code, decoded from a Base64 image in its arguments, and polls the order's
 * status until the status is final. Outcomes go out as local broadcasts for success, error or user
 * cancel, each with a message extra. Polling uses one-shot TimerTasks on a single Timer created in
 * initView. When a query returns a pending status or an error, it schedules the next one, so at
 * most one query chain runs at a time. Closing the dialog, reaching a final status or onDestroy
 * cancels the timer and unsubscribes the pending queries.
 */
package com.tapsdk.payment.ui.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tapsdk.payment.R;
import com.tapsdk.payment.base.OrderStatus;
import com.tapsdk.payment.entities.OrderInfo;
import com.tapsdk.payment.model.OrderModel;
import com.tapsdk.payment.utils.TapPaymentLogger;
import com.tds.common.TapCommon;
import com.tds.common.reactor.Subscription;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;
import com.tds.common.utils.UIUtils;
import com.tds.common.widgets.dialog.FitsNotchScreenDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tds.androidx.annotation.Nullable;
import tds.androidx.core.content.LocalBroadcastManager;

public class AppPayQrCodeDialogFragment extends FitsNotchScreenDialogFragment {

    public static final String TAG = "AppPayQrCodeDialogFragment";

    /**
     * Argument keys that newInstance writes and handleArguments reads.
     */
    private static final String EXTRA_ORDER_INFO_STR = "extra_orderInfoStr";
    private static final String EXTRA_ORDER_ID = "extra_orderId";

    /**
     * Adding and cancelling are synchronized because queryOrder adds from the Timer thread while
     * cancelling happens on the main thread.
     */
    private List<Subscription> subscriptionList;
    private ImageView ivQrCode;

    private String orderId;

    /**
     * Set in initView and nulled in cancelTask. triggerQuery schedules nothing while this is null,
     * which is how polling stops after cleanup.
     */
    private volatile Timer timer;
    /**
     * Holds only the most recently scheduled task, because triggerQuery overwrites it each time.
     */
    private TimerTask timerTask;

    public AppPayQrCodeDialogFragment() {
    }


    private synchronized void addSubscription(Subscription subscription) {
        if (subscription != null) {
            if (subscriptionList == null) {
                subscriptionList = new ArrayList<>();
            }
            subscriptionList.add(subscription);
        }
    }

    private synchronized void cancelAllSubscription() {
        if (subscriptionList != null) {
            for (Subscription subscription : subscriptionList) {
                if (!subscription.isUnsubscribed()) {
                    subscription.unsubscribe();
                }
            }
            subscriptionList.clear();
        }
    }

    /**
     * Cancels the pending task, then the timer. Exceptions are logged rather than thrown so that
     * the caller's later cleanup still runs.
     */
    private void cancelTask() {
        try {
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }

            if (null != timer) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            TapPaymentLogger.printStackTrace(e);
        }
    }

    /**
     * A failed dismiss is only logged, so the timer and subscriptions are still cancelled
     * afterwards.
     */
    private void dismissAndCancelTask() {
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
            TapPaymentLogger.printStackTrace(e);
        }

        cancelTask();
        cancelAllSubscription();
    }


    /**
     * The order id is read even when the image is missing or fails to decode, so polling can still
     * run without a visible code.
     */
    private void handleArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            String orderInfoStr = arguments.getString(EXTRA_ORDER_INFO_STR);
            orderId = arguments.getString(EXTRA_ORDER_ID);
            if (!TextUtils.isEmpty(orderInfoStr)) {
                try {
                    // The argument carries the image bytes as Base64 text. They are decoded here
                    // and turned into the Bitmap shown as the QR code.
                    byte[] qrCodeBytes = Base64.decode(orderInfoStr, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(qrCodeBytes, 0, qrCodeBytes.length);
                    ivQrCode.setImageBitmap(bitmap);
                } catch (Exception exception) {
                    TapPaymentLogger.printStackTrace(exception);
                }
            }
        }
    }

    private void initView(View view) {
        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the cancel broadcast before dismissing, while the fragment still has its
                // activity for LocalBroadcastManager.
                sendResult("action_appPayCancel", "user cancel");
                dismissAndCancelTask();
            }
        });

        ivQrCode = view.findViewById(R.id.iv_wx_pay_qr_code);

        // This must come after ivQrCode is looked up, because handleArguments sets that view's
        // bitmap.
        handleArguments();

        // Without an order id there is nothing to poll: an error is broadcast, no timer is
        // created, and the dialog stays open.
        if (TextUtils.isEmpty(orderId)) {
            sendResult("action_appPayError", "订单号为空");
            return;
        }

        // The timer must exist before triggerQuery runs. The first query happens five seconds
        // after the view is set up, not immediately.
        timer = new Timer();
        triggerQuery();
    }

    /**
     * Passes both values through fragment arguments, so they survive when the system recreates the
     * fragment.
     */
    public static AppPayQrCodeDialogFragment newInstance(String orderInfoStr, String orderId) {
        AppPayQrCodeDialogFragment qrCodeDialog = new AppPayQrCodeDialogFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_ORDER_INFO_STR, orderInfoStr);
        args.putString(EXTRA_ORDER_ID, orderId);
        qrCodeDialog.setArguments(args);
        return qrCodeDialog;
    }


    /**
     * Called on the Timer thread. The request runs on io and its result arrives on the main
     * thread.
     */
    private void queryOrder() {
        addSubscription(OrderModel.queryOrderInfo(TapCommon.getTapConfig(), orderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<OrderInfo>() {
                    @Override
                    public void call(OrderInfo orderInfo) {
                        // Paid and charged both count as success.
                        if (orderInfo.status == OrderStatus.ORDER_PAID.getCode()
                                || orderInfo.status == OrderStatus.ORDER_CHARGED.getCode()) {
                            sendResult("action_appPaySuccess", "");
                        } else {
                            OrderStatus failedStatus = null;
                            // The codes of these six statuses end polling with an error, and the
                            // first match supplies the message. Any other code is treated as
                            // pending.
                            for (OrderStatus status : new OrderStatus[]{
                                    OrderStatus.ORDER_OVERDUE,
                                    OrderStatus.ORDER_FAILED,
                                    OrderStatus.ORDER_REFUNDED,
                                    OrderStatus.ORDER_INVALIDATED,
                                    OrderStatus.ORDER_UNCONFIGURED,
                                    OrderStatus.ORDER_CANCELLED}) {
                                if (status.getCode() == orderInfo.status) {
                                    failedStatus = status;
                                    break;
                                }
                            }
                            if (failedStatus == null) {
                                // order still pending, keep polling
                                triggerQuery();
                                return;
                            }
                            sendResult("action_appPayError", failedStatus.getMessage());
                        }
                        // Reached only for a final status, success or failure. It stops polling
                        // and closes the dialog.
                        dismissAndCancelTask();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Any query error is retried after the next delay, with no limit on the
                        // number of attempts.
                        triggerQuery();
                    }
                }));
    }


    /**
     * Every action uses the same extra key; success sends an empty string as its message.
     */
    private void sendResult(String action, String error) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("extra_appPayErrorMessage", error);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    // schedules the next order status query in 5 seconds
    private void triggerQuery() {
        // A new task is needed for each schedule call, and storing it lets cancelTask cancel the
        // latest one.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                queryOrder();
            }
        };
        // If the timer is null because it was cleaned up or never created, the task is built but
        // never runs.
        if (timer != null) {
            timer.schedule(timerTask, 5000);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tappayment_app_pay_qr_code, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops polling, and drops a query still in flight, even when the dialog is destroyed
        // without going through close or a final status.
        cancelTask();
        cancelAllSubscription();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    @Override
    protected void setupDialogSize(int width, int height) {
        try {
            // The width and height passed in are ignored. Landscape uses a fixed width of 335dp
            // and the window height minus 28dp. Portrait uses the window width minus 15dp and a
            // fixed height of 320dp.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = UIUtils.dp2px(getActivity(), 330 + 5);
                height = UIUtils.getWindowHeight(getActivity()) - UIUtils.dp2px(getActivity(), 28);
            } else {
                width = UIUtils.getWindowWidth(getActivity()) - UIUtils.dp2px(getActivity(), 15);
                height = UIUtils.dp2px(getActivity(), 320);
            }
            super.setupDialogSize(width, height);
        } catch (Exception e) {
            // If reading the configuration or window size throws, the dialog falls back to a fixed
            // size of 335dp by 320dp.
            super.setupDialogSize(UIUtils.dp2px(getActivity(), 330 + 5), UIUtils.dp2px(getActivity(), 320));
        }
    }
}
