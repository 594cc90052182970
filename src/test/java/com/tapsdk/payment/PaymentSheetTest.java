/*
 * Robolectric tests of the payment sheet, its QR dialog, the Alipay and WeChat pay tasks, and the
 * parsed entities. Each test runs against a local PaymentServer that is set as TapCommon's base
 * url. The server's statusOf is overridden so that it counts queries and answers with the test's
 * status field. Helpers open a sheet on a given channel list and play the channel app by building
 * the activity the sheet started. They wait by idling the main looper in a loop until a check
 * holds or five seconds pass. tearDown puts the PayTask and WXAPIFactory answer fields back, so a
 * test that sets them does not leak into the next one.
 */
package com.tapsdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.tapsdk.payment.base.AbsAppPayTask;
import com.tapsdk.payment.base.OrderStatus;
import com.tapsdk.payment.entities.BillingFlowParams;
import com.tapsdk.payment.entities.ChannelData;
import com.tapsdk.payment.entities.CreateOrderResult;
import com.tapsdk.payment.entities.OrderInfo;
import com.tapsdk.payment.exceptions.TapPaymentException;
import com.tapsdk.payment.impl.alipay.AlipayTaskActivity;
import com.tapsdk.payment.impl.alipay.AlipayTaskImpl;
import com.tapsdk.payment.impl.wechat.WXPayEntryActivity;
import com.tapsdk.payment.impl.wechat.WechatPayTaskImpl;
import com.tapsdk.payment.model.OrderModel;
import com.tapsdk.payment.ui.app.AppPayDialogFragment;
import com.tapsdk.payment.ui.app.AppPayPresenterImpl;
import com.tapsdk.payment.ui.app.AppPayQrCodeDialogFragment;
import com.tapsdk.payment.utils.WXApiHelper;
import com.tds.common.TapCommon;
import com.tds.common.entities.TapConfig;
import com.tds.common.net.exception.ServerException;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import standin.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentSheetTest {

    /**
     * The second value is the title the sheet shows in appPaySKUTitleTextView.
     */
    private static final BillingFlowParams PARAMS = new BillingFlowParams("gem_60", "60 gems", "6");
    /**
     * Single quotes are accepted by org.json, which keeps these channel lists short.
     */
    private static final String ALI = "[{'type':'ALI_APP_PAY','text':'Alipay'}]";

    /**
     * This field is read by the server's statusOf and set by the test, hence volatile. It starts
     * at pending, so a QR poll keeps going until a test changes it.
     */
    private volatile int status = PaymentServer.STATUS_PENDING;
    /**
     * Counts status queries that reached the server; the closing case waits for this count to
     * move.
     */
    private volatile int queries;
    /**
     * Each sheet callback appends its name and a ";".
     */
    private final StringBuilder events = new StringBuilder();
    private PaymentServer server;
    private ActivityController<Activity> controller;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = new PaymentServer() {
            @Override
            protected int statusOf(String orderId) {
                queries++;
                return status;
            }
        };
        TapCommon.setTapConfig(new TapConfig(server.url()));
        // setup() takes the host through create, start and resume, so dialogs can be shown on it
        // at once.
        controller = Robolectric.buildActivity(Activity.class).setup();
        host = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
        PayTask.answerStatus = "6001";
        PayTask.answerMemo = "user left the cashier without paying";
        WXAPIFactory.answerCode = -2;
        WXAPIFactory.answerText = null;
    }

    @Test
    public void p1_sheetLoadsChannelsRetriesAfterNetworkErrorAndCloses() throws Exception {
        // The server is started and then stopped, so its url refuses connections and the sheet's
        // first load fails as a network error.
        PaymentServer dead = new PaymentServer();
        dead.stop();
        TapCommon.setTapConfig(new TapConfig(dead.url()));
        AppPayDialogFragment sheet = open(PARAMS, "[{'type':'ALI_APP_PAY','text':'Alipay'},{'type':'WX_APP_PAY','text':'WeChat'}]");
        TextView loading = view(sheet, R.id.appPayLoadingTextView);
        await(() -> text(loading).equals(host.getString(R.string.tappayment_network_error_safe_retry)));

        // The config is pointed back at the live server before the loading layout is clicked to
        // retry.
        TapCommon.setTapConfig(new TapConfig(server.url()));
        click(view(sheet, R.id.appPayLoadingLayout));
        LinearLayout rows = view(sheet, R.id.appPayChannelLinearLayout);
        await(() -> rows.getChildCount() == 2);
        // The first row is selected without any click.
        assertTrue(rows.getChildAt(0).isSelected());
        assertNotNull(((ImageView) rows.getChildAt(0).findViewById(R.id.channelIcon)).getDrawable());
        assertEquals("WeChat", text(rows.getChildAt(1).findViewById(R.id.channelName)));
        assertEquals("60 gems", text(view(sheet, R.id.appPaySKUTitleTextView)));

        // Closing must report userCancel exactly once and remove the sheet.
        click(view(sheet, R.id.appPayCloseImageView));
        assertEquals("userCancel;", events.toString());
        assertFalse(sheet.isAdded());
    }

    @Test
    public void sheetRecreatedBySystemKeepsItsProduct() throws Exception {
        open(PARAMS, ALI);
        // recreate() rebuilds the activity. The sheet is restored from saved state under the tag
        // "dialog" that show() uses, and it must reload the same product.
        host = controller.recreate().get();
        AppPayDialogFragment sheet = (AppPayDialogFragment) host.getFragmentManager().findFragmentByTag("dialog");
        LinearLayout rows = view(sheet, R.id.appPayChannelLinearLayout);
        await(() -> rows.getChildCount() == 1);
        assertEquals("60 gems", text(view(sheet, R.id.appPaySKUTitleTextView)));
    }

    @Test
    public void p2_payButtonCreatesOrderShowsErrorThenCompletes() throws Exception {
        AppPayDialogFragment sheet = open(PARAMS, ALI);
        // With this answer no callback fires; the sheet shows the pay-error text, a full-width
        // colon and the memo.
        PayTask.answerStatus = "4000";
        PayTask.answerMemo = "declined";
        assertEquals("", pay(sheet, AlipayTaskActivity.class));
        assertEquals(host.getString(R.string.tappayment_pay_error) + "：declined", toast(sheet));

        // The memo is left as "declined"; this status alone must give payComplete and close the
        // sheet.
        PayTask.answerStatus = "9000";
        assertEquals("payComplete;", pay(sheet, AlipayTaskActivity.class));
        assertFalse(sheet.isAdded());
    }

    @Test
    public void p3_alipayAnswersUnpaidInSandboxForTesters() throws Exception {
        // With the tester flag in the server's answer, Alipay must switch to sandbox. The answer
        // left in PayTask then makes the sheet show the cancel toast.
        server.setTester(true);
        AppPayDialogFragment sheet = open(PARAMS, ALI);
        pay(sheet, AlipayTaskActivity.class);
        assertEquals(host.getString(R.string.tappayment_pay_cancel), toast(sheet));
        assertTrue(EnvUtils.isSandBox());
    }

    @Test
    public void p4_wechatAppAnswersThroughEntryActivity() throws Exception {
        // The WeChat api must be set up with an app id before WX_APP_PAY can start its entry
        // activity. The answer code left at -2 then shows the cancel toast.
        WXApiHelper.getInstance().initWXApi(host, "wx0000000000000000");
        AppPayDialogFragment sheet = open(PARAMS, "[{'type':'WX_APP_PAY','text':'WeChat'}]");
        pay(sheet, WXPayEntryActivity.class);
        assertEquals(host.getString(R.string.tappayment_pay_cancel), toast(sheet));
    }

    @Test
    public void p5_wechatQrCodeShowsImageAndCloseCancels() throws Exception {
        AppPayDialogFragment sheet = open(PARAMS, "[{'type':'WX_NATIVE_PAY','text':'WeChat QR'}]");
        click(view(sheet, R.id.appPayBottomPayButton));
        DialogFragment[] qr = new DialogFragment[1];
        // The array lets the lambda hand back the dialog it found, since a lambda cannot assign a
        // local variable.
        await(() -> (qr[0] = (DialogFragment) host.getFragmentManager().findFragmentByTag("AppPayQrCodeDialogFragment")) != null);
        // Pending transactions are run so the QR dialog has its view before its image is read.
        host.getFragmentManager().executePendingTransactions();
        idle();
        assertNotNull(((ImageView) view(qr[0], R.id.iv_wx_pay_qr_code)).getDrawable());
        click(view(qr[0], R.id.iv_close));
        assertEquals(host.getString(R.string.tappayment_pay_cancel), toast(sheet));
        assertFalse(qr[0].isAdded());
    }

    @Test
    public void channelRowsSkipUnsupportedFoldAndKeepOneSelected() throws Exception {
        // Of these four entries, PAYPAL is dropped, which leaves three rows. The lowercase type is
        // still accepted. The folded WX_APP_PAY row starts hidden behind "more". Only the row
        // given a tag shows one.
        AppPayDialogFragment sheet = open(PARAMS, "[{'type':'ALI_APP_PAY','tag':'Hot'},{'type':'PAYPAL'},"
                + "{'type':'WX_APP_PAY','folder':true},{'type':'wx_native_pay'}]");
        LinearLayout rows = view(sheet, R.id.appPayChannelLinearLayout);
        await(() -> rows.getChildCount() == 3);
        View more = view(sheet, R.id.appPayShowMoreLinearLayout);
        assertEquals("Hot", text(rows.getChildAt(0).findViewById(R.id.channelTag)));
        assertEquals(View.GONE, rows.getChildAt(1).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(2).findViewById(R.id.channelTag).getVisibility());
        assertEquals(View.VISIBLE, more.getVisibility());
        click(more);
        assertEquals(View.VISIBLE, rows.getChildAt(1).getVisibility());
        assertEquals(View.GONE, more.getVisibility());
        // Picking a row moves the selection to it, so only one row stays selected.
        click(rows.getChildAt(2));
        assertFalse(rows.getChildAt(0).isSelected());
        assertTrue(rows.getChildAt(2).isSelected());
    }

    @Test
    public void serverErrorsAreToldApartFromNetworkErrors() throws Exception {
        // A null product id makes the server fail the load, which shows the loading-error text
        // rather than the network-error text seen in the first test.
        AppPayDialogFragment sheet = open(new BillingFlowParams(null, "x", "1"), ALI);
        TextView loading = view(sheet, R.id.appPayLoadingTextView);
        await(() -> text(loading).equals(host.getString(R.string.tappayment_loading_error_retry)));

        Throwable[] error = new Throwable[1];
        // error[0] is read right after subscribe, so createCNOrder is expected to finish on the
        // calling thread.
        OrderModel.createCNOrder(TapCommon.getTapConfig(), PARAMS, "PAYPAL").subscribe(r -> { }, e -> error[0] = e);
        assertTrue(error[0] instanceof ServerException);
        assertEquals("unknown channel: PAYPAL", new TapPaymentException(error[0]).message);
        server.stop();
        OrderModel.createCNOrder(TapCommon.getTapConfig(), PARAMS, "ALI_APP_PAY").subscribe(r -> { }, e -> error[0] = e);
        // Once the server is stopped, the same call must fail with an IOException instead of a
        // ServerException.
        assertTrue(error[0] instanceof java.io.IOException);
    }

    @Test
    public void presenterDropsResultsAfterDetach() throws Exception {
        AppPayDialogFragment sheet = open(PARAMS, ALI);
        LinearLayout rows = view(sheet, R.id.appPayChannelLinearLayout);
        await(() -> rows.getChildCount() == 1);
        // A second presenter asks for a two-channel list on the same sheet and is detached before
        // its answer arrives. After the wait the sheet must still have one row.
        server.setChannels(new JSONArray("[{'type':'ALI_APP_PAY'},{'type':'WX_APP_PAY'}]"));
        AppPayPresenterImpl presenter = new AppPayPresenterImpl();
        presenter.onAttach(sheet);
        presenter.getChannelData(PARAMS);
        presenter.onDetach();
        Thread.sleep(300);
        idle();
        assertEquals(1, rows.getChildCount());
    }

    @Test
    public void alipayResultWithoutMemoReportsItsStatus() throws Exception {
        // With an empty memo, the result carries code 1 and the status as its message.
        PayTask.answerStatus = "6002";
        PayTask.answerMemo = "";
        assertEquals("1:6002", run(new AlipayTaskImpl(host), order("ALI_APP_PAY"), AlipayTaskActivity.class));
        CreateOrderResult empty = order("ALI_APP_PAY");
        // An empty payUrl fails before Alipay starts, with the task's own message.
        empty.payUrl = "";
        assertEquals("1:made an exception while start Alipay, orderInfoStr is null",
                run(new AlipayTaskImpl(host), empty, AlipayTaskActivity.class));
    }

    @Test
    public void wechatResultsMapToCodes() throws Exception {
        WXApiHelper.getInstance().initWXApi(host, "wx0000000000000000");
        // Code 0 maps to result 0 with an empty message; other codes map to 1 with the answer
        // text.
        WXAPIFactory.answerCode = 0;
        assertEquals("0:", run(new WechatPayTaskImpl(host), order("WX_APP_PAY"), WXPayEntryActivity.class));
        WXAPIFactory.answerCode = -5;
        WXAPIFactory.answerText = "unsupported";
        assertEquals("1:unsupported", run(new WechatPayTaskImpl(host), order("WX_APP_PAY"), WXPayEntryActivity.class));
        CreateOrderResult noAppId = order("WX_APP_PAY");
        // A payUrl without an app id fails before any activity starts, so no channel app is
        // played.
        noAppId.payUrl = "{}";
        assertEquals("1:Wechat Pay AppID is empty", run(new WechatPayTaskImpl(host), noAppId, null));
    }

    @Test
    public void qrCodePollEndsOnFinalStatusesOnly() throws Exception {
        StringBuilder results = new StringBuilder();
        IntentFilter filter = new IntentFilter("action_appPaySuccess");
        filter.addAction("action_appPayError");
        filter.addAction("action_appPayCancel");
        // Collects the dialog's local broadcasts as action:message.
        tds.androidx.core.content.LocalBroadcastManager.getInstance(host).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.append(intent.getAction()).append(':').append(intent.getStringExtra("extra_appPayErrorMessage"));
            }
        }, filter);
        // An empty order id is reported with the empty-order-id error as soon as the dialog is
        // shown.
        showQr("");
        assertEquals("action_appPayError:订单号为空", results.toString());

        String orderId = order("WX_NATIVE_PAY").orderId;
        // queryOrder is private; calling it by reflection runs one poll without waiting for the
        // timer.
        Method query = AppPayQrCodeDialogFragment.class.getDeclaredMethod("queryOrder");
        query.setAccessible(true);
        for (OrderStatus s : OrderStatus.values()) {
            if (s == OrderStatus.ORDER_PENDING) continue;
            status = s.getCode();
            results.setLength(0);
            AppPayQrCodeDialogFragment qr = showQr(orderId);
            query.invoke(qr);
            await(() -> results.length() > 0);
            // Every status other than pending ends the poll and closes the dialog. Codes below 5
            // send success and the rest send an error with the status message.
            assertEquals(status < 5 ? "action_appPaySuccess:" : "action_appPayError:" + s.getMessage(), results.toString());
            assertFalse(qr.isAdded());
        }
        // A pending answer schedules a new timerTask, so a change of reference shows that a poll
        // was rescheduled. Neither 2 nor 42 may send a broadcast.
        Field task = AppPayQrCodeDialogFragment.class.getDeclaredField("timerTask");
        task.setAccessible(true);
        AppPayQrCodeDialogFragment qr = showQr(orderId);
        results.setLength(0);
        for (int pending : new int[]{2, 42}) {
            status = pending;
            Object before = task.get(qr);
            query.invoke(qr);
            await(() -> task.get(qr) != before);
        }
        assertEquals("", results.toString());
        click(view(qr, R.id.iv_close));
        // Closing the dialog by hand sends the cancel action with "user cancel".
        assertEquals("action_appPayCancel:user cancel", results.toString());

        // The query is left answering while the dialog is dismissed. The answer then lands after
        // the destroy and must not schedule a new timerTask.
        AppPayQrCodeDialogFragment closing = showQr(orderId);
        int asked = queries;
        query.invoke(closing);
        long deadline = System.currentTimeMillis() + 5000;
        while (queries == asked && System.currentTimeMillis() < deadline) {
            Thread.sleep(5); // the main looper is not run, so the answer waits for the destroy
        }
        closing.dismissAllowingStateLoss();
        host.getFragmentManager().executePendingTransactions();
        Thread.sleep(300);
        idle();
        assertNull("a query in flight at destroy still answered", task.get(closing));
    }

    @Test
    public void entitiesParseMissingAndOddFields() throws Exception {
        // A channel entry that is not an object still gives an item, with a null type. Types are
        // upper-cased, "folder" sets folded, and a missing tag becomes "".
        ChannelData data = new ChannelData(new JSONObject("{'channels':[1,{'type':'ali_app_pay','folder':true}]}"));
        assertEquals(2, data.channel.size());
        assertNull(data.channel.get(0).type);
        assertEquals("ALI_APP_PAY", data.channel.get(1).type);
        assertTrue(data.channel.get(1).folded);
        assertEquals("", data.channel.get(1).tag);
        assertTrue(new ChannelData(new JSONObject()).channel.isEmpty());
        // A status that is not a number parses as -1, and a missing order id becomes "".
        OrderInfo info = new OrderInfo(new JSONObject("{'status':'paid','is_tester':true}"));
        assertEquals(-1, info.status);
        assertTrue(info.isTester);
        assertEquals("", info.orderId);
    }

    private AppPayDialogFragment open(BillingFlowParams params, String channels) throws Exception {
        // The channel list is set on the server before show(), so the sheet's first load sees it.
        server.setChannels(new JSONArray(channels));
        AppPayDialogFragment sheet = AppPayDialogFragment.newInstance(params);
        sheet.setAppPayCallback(new AppPayDialogFragment.AppPayCallback() {
            @Override
            public void payComplete() {
                events.append("payComplete;");
            }

            @Override
            public void payFail(String msg) {
                events.append("payFail;");
            }

            @Override
            public void userCancel() {
                events.append("userCancel;");
            }
        });
        show(sheet);
        return sheet;
    }

    private void show(DialogFragment dialog) {
        // The tag "dialog" is what the recreate test looks the sheet up by.
        dialog.show(host.getFragmentManager(), "dialog");
        // Running pending transactions adds the dialog now rather than on a later looper pass, and
        // idle() then runs the work it posted.
        host.getFragmentManager().executePendingTransactions();
        idle();
    }

    private AppPayQrCodeDialogFragment showQr(String orderId) {
        // No order data is passed, only the order id that the dialog polls.
        AppPayQrCodeDialogFragment qr = AppPayQrCodeDialogFragment.newInstance(null, orderId);
        show(qr);
        return qr;
    }

    /** Waits for the rows, presses pay and plays the channel's app; returns the sheet's callbacks. */
    private String pay(AppPayDialogFragment sheet, Class<? extends Activity> channelApp) throws Exception {
        LinearLayout rows = view(sheet, R.id.appPayChannelLinearLayout);
        await(() -> rows.getChildCount() > 0);
        click(view(sheet, R.id.appPayBottomPayButton));
        Intent[] started = new Intent[1];
        // The pay button starts the channel activity from background work, so the test waits until
        // an intent is recorded.
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // The intent must resolve to an activity declared in the manifest.
        assertNotNull(host.getPackageManager().resolveActivity(started[0], 0));
        // Building the channel activity with the started intent lets it answer back to the pay
        // task.
        Robolectric.buildActivity(channelApp, started[0]).setup();
        // A result is either a sheet callback or a visible toast, and a failed pay gives only the
        // toast.
        await(() -> events.length() > 0 || view(sheet, R.id.tv_toast_message).getVisibility() == View.VISIBLE);
        return events.toString();
    }

    /** Starts the task on the order, plays the channel's app if it was started; returns "code:message". */
    private String run(AbsAppPayTask task, CreateOrderResult order, Class<? extends Activity> channelApp) throws Exception {
        String[] result = new String[1];
        task.startPay(order, (code, message) -> result[0] = code + ":" + message);
        // This is null when the task started nothing, which is why such cases pass no channel app.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (channelApp != null) {
            Robolectric.buildActivity(channelApp, started).setup();
        }
        await(() -> result[0] != null);
        return result[0];
    }

    private CreateOrderResult order(String channel) {
        CreateOrderResult[] result = new CreateOrderResult[1];
        OrderModel.createCNOrder(TapCommon.getTapConfig(), PARAMS, channel).subscribe(r -> result[0] = r, e -> { });
        // Holds null if the order failed, since the error handler keeps nothing.
        return result[0];
    }

    private String toast(AppPayDialogFragment sheet) {
        // The toast text only counts while its container is visible.
        assertEquals(View.VISIBLE, view(sheet, R.id.fl_toast_loading).getVisibility());
        return text(view(sheet, R.id.tv_toast_message));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T view(Fragment fragment, int id) {
        return (T) fragment.getView().findViewById(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void click(View view) {
        // The looper clock is moved on a second first, so delayed main-thread tasks due by then
        // run before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A check may throw, which lets it use reflection directly.
     */
    private interface Check {
        boolean done() throws Exception;
    }

    private static void await(Check check) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            // Each round idles the main looper so posted results are applied before the check.
            // After five seconds the test fails with "timed out".
            idle();
            if (check.done()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }
}
