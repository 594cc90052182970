/*
 * Declares the two sides of the payment sheet. The view side has hooks for page loading, errors
 * with retry, the channel list, toast loading and starting a channel payment. The presenter side
 * receives a view through onAttach, releases it through onDetach, and accepts requests for channel
 * data and order creation.
 */
package com.tapsdk.payment.ui.app;

import com.tapsdk.payment.entities.BillingFlowParams;
import com.tapsdk.payment.entities.ChannelData;
import com.tapsdk.payment.entities.CreateOrderResult;
import com.tds.common.entities.TapConfig;

/**
 * The payment sheet's view and presenter.
 */
public interface IAppPayContract {

    interface IAppPayView {

        void showPageLoading();

        void showErrorAndRetry(boolean isNetworkError);

        void convertChannelView(ChannelData channelData);

        void hidePageLoading();

        void showToastLoading(String message);

        void hideToastLoading();

        void startChannelPay(CreateOrderResult createOrderResult);
    }

    interface IAppPayPresenter {

        void createCNOrder(TapConfig tapConfig, BillingFlowParams flowParams, String channel);

        void getChannelData(BillingFlowParams params);

        void onAttach(IAppPayView baseView);

        void onDetach();
    }
}
