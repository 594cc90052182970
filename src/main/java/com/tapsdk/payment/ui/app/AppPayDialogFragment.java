/*
 * Shows a purchase dialog for one item: it shows the name and price, loads the payment channels
 * through AppPayPresenterImpl, lets the user pick one, and starts the matching pay task.
 * onViewCreated binds the views, attaches the presenter and calls showPageLoading, which asks for
 * channel data. convertChannelView, showErrorAndRetry and startChannelPay are the IAppPayView
 * entry points that render the outcomes. The pay button sends the selected channel to
 * createCNOrder. The panel switches between a side layout in landscape and a bottom layout in
 * portrait, and outcomes go to an optional AppPayCallback.
 */
package com.tapsdk.payment.ui.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.tapsdk.payment.PurchaseCallback;
import com.tapsdk.payment.R;
import com.tapsdk.payment.base.AbsAppPayTask;
import com.tapsdk.payment.base.PayChannel;
import com.tapsdk.payment.entities.BillingFlowParams;
import com.tapsdk.payment.entities.ChannelData;
import com.tapsdk.payment.entities.CreateOrderResult;
import com.tapsdk.payment.impl.alipay.AlipayTaskImpl;
import com.tapsdk.payment.impl.wechat.WechatPayTaskImpl;
import com.tapsdk.payment.impl.wechat.WechatQrCodePayTaskImpl;
import com.tapsdk.payment.utils.FastClickHelper;
import com.tapsdk.payment.utils.TapPaymentLogger;
import com.tds.common.TapCommon;
import com.tds.common.notch.NotchTools;
import com.tds.common.widgets.dialog.FitsNotchScreenDialogFragment;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import tds.androidx.annotation.NonNull;
import tds.androidx.annotation.Nullable;
import tds.androidx.core.view.OnApplyWindowInsetsListener;
import tds.androidx.core.view.ViewCompat;
import tds.androidx.core.view.WindowInsetsCompat;

public class AppPayDialogFragment extends FitsNotchScreenDialogFragment implements IAppPayContract.IAppPayView {

    public static final String TAG = "AppPayDialogFragment";
    /**
     * MyHandler.handleMessage hides the toast for this message code. The 1500 ms toast timeout
     * itself is posted as hideToastLoadingRunnable.
     */
    private static final int MSG_HIDE_TOAST = 1;
    private static final String EXTRA_BILLING_FLOW_PARAMS = "extra_billingFlowParams";
    private LinearLayout appPayRoot;
    private Space appPaySpace;
    private FrameLayout appPayMain;
    private BillingFlowParams billingFlowParams;
    private AppPayPresenterImpl mPresenter;
    /**
     * -1 matches no Configuration orientation constant, so the first updateOrientation call always
     * applies a layout.
     */
    private int lastOrientation = -1;
    private ImageView loadingImageView;
    private Animation rotationAnimation;
    private TextView loadingTextView;
    private LinearLayout loadingLayout;
    private FrameLayout appPayTitleBarLayout;
    private FrameLayout contentFrameLayout;
    private View vBottomBg;
    private LinearLayout channelLinearLayout;
    private LinearLayout appPayShowMoreLinearLayout;
    /**
     * -1 means not measured yet. getNotchBarHeight replaces it with the measured height or with 0.
     */
    private int notchBarHeight = -1;
    /**
     * convertChannelView sets this to the first supported row, and row taps change it. The pay
     * button does nothing while it is null or empty.
     */
    private String currentSelectedChannel;
    /**
     * Every click handler here shares this one instance, except the close button, which is never
     * throttled.
     */
    private FastClickHelper fastClickHelper = new FastClickHelper();
    private TextView tvToastMessage;
    private FrameLayout flToastLoading;
    private FrameLayout flLoadingRoot;
    private ImageView ivToastLoading;
    /**
     * Kept as a field so that onDestroyView can remove this exact instance from the handler.
     */
    private final Runnable hideToastLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            hideToastLoading();
        }
    };
    /**
     * Created lazily by the first showToastLoading call.
     */
    private MyHandler myHandler;
    /**
     * At most one pay task is active at a time. It is cancelled before a replacement starts and
     * when the view is destroyed.
     */
    private AbsAppPayTask payTask;

    /**
     * billingFlowParams is kept in arguments, so a fragment recreated by the system still has it.
     */
    public static AppPayDialogFragment newInstance(BillingFlowParams billingFlowParams) {
        AppPayDialogFragment dialog = new AppPayDialogFragment();
        Bundle args = new Bundle();
        // putSerializable requires BillingFlowParams to be Serializable.
        args.putSerializable(EXTRA_BILLING_FLOW_PARAMS, billingFlowParams);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: the fragment must be built by newInstance. Arguments are read without a
        // null check, and onViewCreated dereferences billingFlowParams.
        billingFlowParams = (BillingFlowParams) getArguments().getSerializable(EXTRA_BILLING_FLOW_PARAMS);
        // DialogFragment applies the style when it creates its dialog, so it has to be set here in
        // onCreate, before that happens.
        setStyle(STYLE_NORMAL, R.style.TDSThemeAppPayFullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because DialogFragment places the returned view into the dialog
        // itself.
        return inflater.inflate(R.layout.tappayment_app_pay, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // onStart runs after onViewCreated, so the layout fields are already bound and the
            // dialog window exists for the animation style. Any failure is ignored.
            updateOrientation(getResources().getConfiguration().orientation);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-lays out the panel when rotation is delivered here. updateOrientation ignores a
        // repeat of the same orientation.
        updateOrientation(newConfig.orientation);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        loadingImageView.clearAnimation();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the running pay task and detaches the presenter while the views are being torn
        // down.
        if (payTask != null) {
            payTask.cancel();
            payTask = null;
        }
        if (null != mPresenter) {
            mPresenter.onDetach();
        }
        if (myHandler != null) {
            // Removes any pending auto-hide of the toast so it does not run after the view is
            // gone.
            myHandler.removeCallbacks(hideToastLoadingRunnable);
        }
    }

    /**
     * In landscape, the spacer and the panel get width 0 and weight 0.5 each, so they split the
     * row evenly; on a 2000 px wide root each gets 1000 px. In portrait they get height 0 with
     * weights 0.4 and 0.6; on a 1000 px tall root that is 400 px and 600 px.
     */
    private void updateOrientation(int orientation) {
        if (orientation == lastOrientation) {
            return;
        }
        lastOrientation = orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            appPayRoot.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams spaceParams = (LinearLayout.LayoutParams) appPaySpace.getLayoutParams();
            spaceParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            spaceParams.width = 0;
            spaceParams.weight = .5f;
            appPaySpace.setLayoutParams(spaceParams);
            LinearLayout.LayoutParams mainParams = (LinearLayout.LayoutParams) appPayMain.getLayoutParams();
            mainParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mainParams.width = 0;
            mainParams.weight = .5f;
            appPayMain.setLayoutParams(mainParams);
            appPayMain.setBackgroundResource(R.drawable.shape_white_left_round_bg);
        } else {
            appPayRoot.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams spaceParams = (LinearLayout.LayoutParams) appPaySpace.getLayoutParams();
            spaceParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            spaceParams.height = 0;
            spaceParams.weight = .4f;
            appPaySpace.setLayoutParams(spaceParams);
            LinearLayout.LayoutParams mainParams = (LinearLayout.LayoutParams) appPayMain.getLayoutParams();
            mainParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mainParams.height = 0;
            mainParams.weight = .6f;
            appPayMain.setLayoutParams(mainParams);
            appPayMain.setBackgroundColor(Color.parseColor("#FAFAFA"));
        }
        // The layout change above always happens. Only the window animation needs a live dialog
        // and window.
        Dialog dialog = getDialog();
        if (dialog == null) return;
        Window window = dialog.getWindow();
        if (window == null) return;
        try {
            // The slide direction follows where the panel sits: left/right in landscape, up/down
            // in portrait.
            window.setWindowAnimations(orientation == Configuration.ORIENTATION_LANDSCAPE ? R.style.AppPaySlideLeftRightAnim : R.style.AppPaySlideUpDownAnim);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter is created and attached only when none exists yet.
        if (mPresenter == null) {
            mPresenter = new AppPayPresenterImpl();
            mPresenter.onAttach(this);
        }
        // layouts
        appPayRoot = view.findViewById(R.id.appPayRoot);
        appPaySpace = view.findViewById(R.id.appPaySpace);
        appPayMain = view.findViewById(R.id.appPayMain);
        ImageView appPayCloseImageView = view.findViewById(R.id.appPayCloseImageView);
        loadingLayout = view.findViewById(R.id.appPayLoadingLayout);
        loadingImageView = view.findViewById(R.id.appPayLoadingImageView);
        loadingTextView = view.findViewById(R.id.appPayLoadingTextView);
        appPayTitleBarLayout = view.findViewById(R.id.appPayTitleBarLayout);
        contentFrameLayout = view.findViewById(R.id.appPayContentLayout);
        TextView appPaySKUTitleTextView = view.findViewById(R.id.appPaySKUTitleTextView);
        TextView appPaySKUPriceTextView = view.findViewById(R.id.appPaySKUPriceTextView);
        vBottomBg = view.findViewById(R.id.v_bottom_bg);
        channelLinearLayout = view.findViewById(R.id.appPayChannelLinearLayout);
        appPayShowMoreLinearLayout = view.findViewById(R.id.appPayShowMoreLinearLayout);
        flToastLoading = view.findViewById(R.id.fl_toast_loading);
        tvToastMessage = view.findViewById(R.id.tv_toast_message);
        flLoadingRoot = view.findViewById(R.id.fl_loading_root);
        ivToastLoading = view.findViewById(R.id.iv_toast_loading);
        // The listener makes the overlay clickable, so taps on it are consumed and do not reach
        // the views underneath.
        flToastLoading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fastClickHelper.isFastClick()) {
                    return;
                }
            }
        });
        TextView appPayBottomPriceTextView = view.findViewById(R.id.appPayBottomPriceTextView);
        Button appPayBottomPayButton = view.findViewById(R.id.appPayBottomPayButton);
        // events
        appPayCloseImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the cancel before dismissing. The callback is optional.
                if (appPayCallback != null) {
                    appPayCallback.userCancel();//用户取消
                }
                dismissIfShowing();
            }
        });
        appPayBottomPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fastClickHelper.isFastClick()) {
                    return;
                }
                // Sends the global config, the item parameters and the selected channel to the
                // presenter. The tap is ignored when no channel is selected.
                if (!TextUtils.isEmpty(currentSelectedChannel) && mPresenter != null) {
                    mPresenter.createCNOrder(TapCommon.getTapConfig(), billingFlowParams, currentSelectedChannel);
                }
            }
        });
        appPayShowMoreLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fastClickHelper.isFastClick()) {
                    return;
                }
                // Reveals every row, folded ones included, and removes the show-more entry.
                appPayShowMoreLinearLayout.setVisibility(View.GONE);
                for (int i = 0; i < channelLinearLayout.getChildCount(); i++) {
                    channelLinearLayout.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
        });
        // Loaded once and shared by the page spinner and the toast spinner.
        rotationAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.tappayment_app_loading_anim);
        appPaySKUTitleTextView.setText(billingFlowParams.skuName);
        appPaySKUPriceTextView.setText(generatePriceString());
        String prefix = getResources().getString(R.string.tappayment_app_pay_price_total);
        // Example: with a 3-character prefix and priceAmount 6, the text is prefix + "￥ 6".
        // Indices 0–2 get 12 dp dark text, and indices 3–5 get bold 16 dp accent-colored text. The
        // true flag on AbsoluteSizeSpan makes the size density-independent.
        SpannableString ss = new SpannableString(prefix + generatePriceString());
        try {
            // If a color parse or span range throws, the text is still set with whatever spans
            // were applied before the failure.
            ss.setSpan(new AbsoluteSizeSpan(12, true), 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#222222")), 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new StyleSpan(Typeface.BOLD), prefix.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new AbsoluteSizeSpan(16, true), prefix.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#15C5CE")), prefix.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception ignore) {
        }
        appPayBottomPriceTextView.setText(ss);
        // Tapping the loading area, including its retry state, restarts loading and asks for
        // channel data again.
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fastClickHelper.isFastClick()) {
                    return;
                }
                showPageLoading();
            }
        });
        showPageLoading();
        // Recomputes notch padding whenever insets are dispatched. Returning CONSUMED stops the
        // insets from reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(contentFrameLayout, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                fitNotchScreenPadding();
                return WindowInsetsCompat.CONSUMED;
            }
        });
    }

    /**
     * Only ROTATION_180 adds bottom padding, and only ROTATION_270 adds right padding, both equal
     * to the notch height; every other case clears the padding. Example: with an 80 px notch at
     * ROTATION_270, the padding becomes (0, 0, 80, 0).
     */
    private void fitNotchScreenPadding() {
        if (contentFrameLayout == null) {
            return;
        }
        Rect oldPadding = new Rect(contentFrameLayout.getPaddingLeft(), contentFrameLayout.getPaddingTop(), contentFrameLayout.getPaddingRight(), contentFrameLayout.getPaddingBottom());
        Rect newPadding;
        Display display = contentFrameLayout.getDisplay();
        if (display != null) {
            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                    newPadding = new Rect(0, 0, 0, 0);
                    break;
                case Surface.ROTATION_90:
                    newPadding = new Rect(0, 0, 0, 0);
                    break;
                case Surface.ROTATION_180:
                    newPadding = new Rect(0, 0, 0, getNotchBarHeight());
                    break;
                case Surface.ROTATION_270:
                    newPadding = new Rect(0, 0, getNotchBarHeight(), 0);
                    break;
                default:
                    newPadding = new Rect(0, 0, 0, 0);
                    break;
            }
        } else {
            newPadding = new Rect(0, 0, 0, 0);
        }
        // Padding is set only when it changes, which avoids a relayout on every insets pass. The
        // title bar gets the same padding as the content.
        if (!oldPadding.equals(newPadding)) {
            contentFrameLayout.setPadding(newPadding.left, newPadding.top, newPadding.right, newPadding.bottom);
            if (appPayTitleBarLayout != null) {
                appPayTitleBarLayout.setPadding(newPadding.left, newPadding.top, newPadding.right, newPadding.bottom);
            }
        }
    }

    /**
     * Measures the notch height once through NotchTools and caches it. If there is no activity or
     * window, or the value stays -1, it becomes 0. After that it is never measured again.
     */
    private int getNotchBarHeight() {
        if (notchBarHeight == -1) {
            Activity activity = getActivity();
            if (activity != null) {
                Window window = activity.getWindow();
                if (window != null) {
                    notchBarHeight = NotchTools.getFullScreenTools().getNotchHeight(window);
                }
            }
        }
        if (notchBarHeight == -1) {
            notchBarHeight = 0;
        }
        return notchBarHeight;
    }

    private String generatePriceString() {
        // Produces the same price text for the header and the bottom bar.
        return "￥ " + billingFlowParams.priceAmount;
    }

    @Override
    public void showPageLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        contentFrameLayout.setVisibility(View.GONE);
        vBottomBg.setVisibility(View.GONE);
        loadingTextView.setText(R.string.tappayment_loading);
        loadingImageView.setImageResource(R.drawable.tappayment_app_loading);
        loadingImageView.startAnimation(rotationAnimation);
        if (mPresenter != null) {
            mPresenter.getChannelData(billingFlowParams);
        }
    }

    @Override
    public void showErrorAndRetry(boolean isNetworkError) {
        loadingLayout.setVisibility(View.VISIBLE);
        contentFrameLayout.setVisibility(View.GONE);
        // The message depends on whether the failure was a network error. Tapping loadingLayout
        // retries through showPageLoading.
        loadingTextView.setText(isNetworkError ? R.string.tappayment_network_error_safe_retry : R.string.tappayment_loading_error_retry);
        loadingImageView.clearAnimation();
        loadingImageView.setImageResource(R.drawable.tappayment_app_retry);
    }

    @Override
    public void convertChannelView(ChannelData channelData) {
        // Rebuilds the rows from scratch each time. If no supported channel is present, no row is
        // added and currentSelectedChannel keeps its previous value.
        hidePageLoading();
        appPayShowMoreLinearLayout.setVisibility(View.GONE);
        channelLinearLayout.removeAllViews();
        boolean hasFolded = false;
        for (int i = 0; i < channelData.channel.size(); i++) {
            ChannelData.ChannelBean data = channelData.channel.get(i);
            // Types outside these three constants get no row at all.
            if (!Arrays.asList(PayChannel.ALIPAY, PayChannel.WECHAT_PAY, PayChannel.WECHAT_NATIVE_PAY).contains(data.type)) {
                continue;
            }
            AppPayChannelItemView view = new AppPayChannelItemView(getActivity());
            view.updateViewFromChannelData(data);
            channelLinearLayout.addView(view);
            // Becomes true once any added row is folded, and stays true for the rest of the loop.
            if (!hasFolded) {
                hasFolded = data.folded;
            }
            // The first supported row is preselected.
            if (channelLinearLayout.getChildCount() == 1) {
                view.setSelected(true);
                currentSelectedChannel = data.type;
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fastClickHelper.isFastClick()) {
                        return;
                    }
                    // Tapping the already selected row does nothing. Otherwise, the loop below
                    // marks only the tapped row selected, so exactly one row stays selected.
                    if (v.isSelected()) {
                        return;
                    }
                    if (v instanceof AppPayChannelItemView) {
                        AppPayChannelItemView appPayChannelItemView = (AppPayChannelItemView) v;
                        currentSelectedChannel = appPayChannelItemView.getChannel();
                    }
                    for (int j = 0; j < channelLinearLayout.getChildCount(); j++) {
                        View childView = channelLinearLayout.getChildAt(j);
                        if (childView == v) {
                            childView.setSelected(true);
                        } else {
                            childView.setSelected(false);
                        }
                    }
                }
            });
        }
        // The show-more entry appears only when at least one added row is folded.
        if (hasFolded) {
            appPayShowMoreLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hidePageLoading() {
        loadingLayout.setVisibility(View.GONE);
        contentFrameLayout.setVisibility(View.VISIBLE);
        vBottomBg.setVisibility(View.VISIBLE);
        loadingImageView.clearAnimation();
    }

    @Override
    public void showToastLoading(String message) {
        if (myHandler == null) {
            // Handler's no-argument constructor binds it to the looper of the thread that makes
            // this first call.
            myHandler = new MyHandler(this);
        }
        flToastLoading.setVisibility(View.VISIBLE);
        // An empty message shows a spinner that stays until hideToastLoading is called. A
        // non-empty message shows as text and hides itself after 1500 ms.
        if (TextUtils.isEmpty(message)) {
            tvToastMessage.setVisibility(View.GONE);
            flLoadingRoot.setVisibility(View.VISIBLE);
            if (rotationAnimation == null) {
                rotationAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.tappayment_app_loading_anim);
            }
            ivToastLoading.startAnimation(rotationAnimation);
        } else {
            tvToastMessage.setText(message);
            tvToastMessage.setVisibility(View.VISIBLE);
            flLoadingRoot.setVisibility(View.GONE);
            myHandler.postDelayed(hideToastLoadingRunnable, 1500);
        }
    }

    @Override
    public void hideToastLoading() {
        // The animation is both cancelled and cleared, so the shared rotation stops on this view.
        Animation animation = ivToastLoading.getAnimation();
        if (animation != null) {
            animation.cancel();
            ivToastLoading.clearAnimation();
        }
        flToastLoading.setVisibility(View.GONE);
    }

    @Override
    public void startChannelPay(CreateOrderResult createOrderResult) {
        // A null result is ignored. Otherwise any running task is cancelled first, so two pay
        // flows never overlap.
        if (createOrderResult == null) {
            return;
        }
        if (payTask != null) {
            payTask.cancel();
            payTask = null;
        }
        switch (createOrderResult.orderChannel) {
            case PayChannel.ALIPAY:
                payTask = new AlipayTaskImpl(getActivity());
                break;
            case PayChannel.WECHAT_PAY:
                payTask = new WechatPayTaskImpl(getActivity());
                break;
            case PayChannel.WECHAT_NATIVE_PAY:
                payTask = new WechatQrCodePayTaskImpl(getActivity());
                break;
            // An unknown orderChannel leaves payTask null, so no payment starts.
            default:
                break;
        }
        if (payTask != null) {
            payTask.startPay(createOrderResult, new PurchaseCallback() {
                @Override
                public void onPurchaseUpdated(int responseCode, String message) {
                    // Only success dismisses the dialog. Codes 1 and 2 show a toast and leave the
                    // dialog open so the user can try again, and any other code is ignored.
                    // Example: code 1 with message "timeout" shows the error text followed by
                    // "：timeout".
                    if (responseCode == 0) {//成功
                        if (appPayCallback != null) {
                            appPayCallback.payComplete();
                        }
                        dismissIfShowing();
                    } else if (2 == responseCode) {//用户取消
                        showToastLoading(getResources().getString(R.string.tappayment_pay_cancel));
                    } else if (1 == responseCode) {//失败
                        showToastLoading(getResources().getString(R.string.tappayment_pay_error) + (TextUtils.isEmpty(message) ? "" : "：" + message));
                    }
                }
            });
        }
    }

    private void dismissIfShowing() {
        try {
            // dismissAllowingStateLoss does not throw when the dialog is dismissed after the state
            // is saved. Any other exception is logged and ignored.
            dismissAllowingStateLoss();
        } catch (Exception e) {
            TapPaymentLogger.e(e.getMessage());
        }
    }

    /**
     * Optional listener. Every use of it is null-checked.
     */
    private AppPayCallback appPayCallback;

    public void setAppPayCallback(AppPayCallback appPayCallback) {
        this.appPayCallback = appPayCallback;
    }

    public interface AppPayCallback {

        void payComplete();

        void payFail(String msg);

        void userCancel();
    }

    /**
     * The class is static and holds the fragment through a WeakReference, so queued messages do
     * not keep a closed dialog in memory.
     */
    static class MyHandler extends Handler {
        private final WeakReference<AppPayDialogFragment> mDialogRef;

        public MyHandler(AppPayDialogFragment dialogFragment) {
            mDialogRef = new WeakReference<>(dialogFragment);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            final AppPayDialogFragment dialogFragment = mDialogRef.get();
            // If the fragment has already been collected, the message is dropped.
            if (null != dialogFragment) {
                switch (msg.what) {
                    case MSG_HIDE_TOAST: {
                        dialogFragment.hideToastLoading();
                        break;
                    }
                }
            }
        }
    }
}
