/*
 * Drives an app payment view by fetching the available pay channels and creating an order. Each
 * request runs on the io scheduler and delivers its result to the attached view on the Android
 * main thread. onAttach sets the view that the callbacks report to. onDetach clears that view and
 * unsubscribes every pending request, so any callback that still arrives finds no view and does
 * nothing. Subscriptions are kept in a list only so that detach can cancel them.
 */
package com.tapsdk.payment.ui.app;

import com.tapsdk.payment.entities.BillingFlowParams;
import com.tapsdk.payment.entities.ChannelData;
import com.tapsdk.payment.entities.CreateOrderResult;
import com.tapsdk.payment.exceptions.TapPaymentException;
import com.tapsdk.payment.model.ChannelModel;
import com.tapsdk.payment.model.OrderModel;
import com.tds.common.entities.TapConfig;
import com.tds.common.net.exception.ServerException;
import com.tds.common.reactor.Subscription;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class AppPayPresenterImpl implements IAppPayContract.IAppPayPresenter {
    /**
     * Holds subscriptions from both requests. The list is created on the first add and emptied by
     * cancelAllSubscription, but it is never set back to null.
     */
    private List<Subscription> subscriptionList;
    private IAppPayContract.IAppPayView mView;

    /**
     * Null subscriptions are ignored, so a failed subscribe call adds nothing.
     */
    private void addSubscription(Subscription subscription) {
        if (subscription != null) {
            if (subscriptionList == null) {
                subscriptionList = new ArrayList<>();
            }
            subscriptionList.add(subscription);
        }
    }

    /**
     * Unsubscribes only the subscriptions still active, then clears the list so requests made
     * after this start from an empty list.
     */
    private void cancelAllSubscription() {
        if (subscriptionList != null) {
            for (Subscription subscription : subscriptionList) {
                if (!subscription.isUnsubscribed()) {
                    subscription.unsubscribe();
                }
            }
            subscriptionList.clear();
        }
    }

    @Override
    public void createCNOrder(TapConfig tapConfig, BillingFlowParams flowParams, String channel) {
        if (mView != null) {
            // Shows a loading toast with no text before the request; either callback hides it.
            mView.showToastLoading(null);
        }
        addSubscription(OrderModel.createCNOrder(tapConfig, flowParams, channel)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<CreateOrderResult>() {
                    @Override
                    public void call(CreateOrderResult orderResult) {
                        if (mView != null) {
                            mView.hideToastLoading();
                            mView.startChannelPay(orderResult);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (mView != null) {
                            mView.hideToastLoading();
                            // On failure the loading toast is reused to show the message that
                            // TapPaymentException builds from the throwable.
                            mView.showToastLoading(new TapPaymentException(throwable).message);
                        }
                    }
                }));
    }

    @Override
    public void getChannelData(BillingFlowParams params) {
        addSubscription(ChannelModel.getPayChannels(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ChannelData>() {
                    @Override
                    public void call(ChannelData channelData) {
                        if (mView != null) {
                            if (channelData != null) {
                                mView.convertChannelView(channelData);
                            } else {
                                // A null channel result is treated as an error that can be
                                // retried.
                                mView.showErrorAndRetry(true);
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (mView != null) {
                            // Retry is offered for any failure except ServerException, so a
                            // network error passes true and a server-reported error passes false.
                            mView.showErrorAndRetry(!(throwable instanceof ServerException));
                        }
                    }
                }));
    }

    @Override
    public void onAttach(IAppPayContract.IAppPayView baseView) {
        this.mView = baseView;
    }

    @Override
    public void onDetach() {
        // The view is cleared before unsubscribing, so a callback delivered in between finds no
        // view.
        mView = null;
        cancelAllSubscription();
    }
}
