/*
 * Drives several library parts in turn from one JUnit test under Robolectric: the payment sheet
 * against PaymentServer, the payment API loaded by TapPaySDKLoader, a voice room against
 * VoiceServer, and an OkHttp call through EncryptInterceptor to EchoServer. Answers arrive on
 * other threads or as main-looper work. Each step therefore collects them in a queue or polls a
 * view, and waitFor or poll turns ten seconds of silence into an AssertionError that names the
 * step. PaymentServer is created first and stopped last because both the sheet and the SDK loader
 * use its url.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapsdk.payment.R;
import com.tapsdk.payment.entities.BillingFlowParams;
import com.tapsdk.payment.impl.alipay.AlipayTaskActivity;
import com.tapsdk.payment.ui.app.AppPayDialogFragment;

import com.tapsdk.tapad.internal.encrypt.CryptoStrategy;
import com.tapsdk.tapad.internal.encrypt.EncryptInterceptor;
import com.taptap.payment.api.ITapPayment;
import com.taptap.payment.api.PaymentUtils;
import com.taptap.payment.api.bean.Item;
import com.taptap.payment.shell.TapPaySDKLoader;
import com.taptap.taprtc.Authority;
import com.taptap.taprtc.Config;
import com.taptap.taprtc.DeviceID;
import com.taptap.taprtc.RoomID;
import com.taptap.taprtc.TapRTCEngine;
import com.taptap.taprtc.TapRTCRoom;
import com.taptap.taprtc.UserID;
import com.tds.common.TapCommon;
import com.tds.common.entities.TapConfig;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import standin.PaymentServer;
import standin.VoiceServer;

/**
 * The host's part, run under Robolectric with the stand-ins from stubs/: each step prints what it
 * got as one line, and a step that gets no answer fails the run.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    /**
     * Checks done, then sleeps 20 ms and runs 20 ms of the paused main looper, so work posted to
     * the main thread can run between checks. The deadline is ten seconds from the call.
     */
    private static void waitFor(String step, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(step + ": no answer");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PaymentServer paymentServer = new PaymentServer();
        // setup takes the activity through its start-up lifecycle, so it can host the dialog
        // fragment.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        // Payment sheet: open it for a product, wait for the channel rows, pay with Alipay.
        paymentServer.setChannels(new JSONArray("[{\"type\":\"ALI_APP_PAY\",\"text\":\"Alipay\"},"
                + "{\"type\":\"WX_APP_PAY\",\"text\":\"WeChat Pay\",\"tag\":\"fast\"}]"));
        // ChannelModel reads the server address from this global config, so it must be set before
        // the sheet asks for channels.
        TapCommon.setTapConfig(new TapConfig(paymentServer.url()));
        BlockingQueue<String> sheetAnswers = new LinkedBlockingQueue<>();
        AppPayDialogFragment sheet = AppPayDialogFragment.newInstance(new BillingFlowParams("gem_60", "60 gems", "6"));
        // Each of the three outcomes becomes one line in sheetAnswers, which later steps poll.
        sheet.setAppPayCallback(new AppPayDialogFragment.AppPayCallback() {
            @Override
            public void payComplete() {
                sheetAnswers.add("payComplete");
            }

            @Override
            public void payFail(String msg) {
                sheetAnswers.add("payFail " + msg);
            }

            @Override
            public void userCancel() {
                sheetAnswers.add("userCancel");
            }
        });
        sheet.show(host.getFragmentManager(), AppPayDialogFragment.TAG);
        // Runs the show transaction now, so getView returns the sheet's view on the next line.
        host.getFragmentManager().executePendingTransactions();
        LinearLayout rows = sheet.getView().findViewById(R.id.appPayChannelLinearLayout);
        // Rows appear only after the channel request has answered, hence the wait.
        waitFor("channel list", () -> rows.getChildCount() > 0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("channel row -> " + ((TextView) rows.getChildAt(i).findViewById(R.id.channelName)).getText()
                    + (rows.getChildAt(i).isSelected() ? " (selected)" : ""));
        }
        sheet.getView().findViewById(R.id.appPayBottomPayButton).performClick();
        // The host plays Android's part: it starts the activity the Alipay task asked for.
        Intent[] started = new Intent[1];
        // Robolectric records started activities instead of launching them. getNextStartedActivity
        // takes the next one off that record, and the one-slot array lets the lambda hand it out.
        waitFor("Alipay order", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Builds the requested activity from that Intent, as the platform would have done.
        Robolectric.buildActivity(AlipayTaskActivity.class, started[0]).setup();
        TextView toast = sheet.getView().findViewById(R.id.tv_toast_message);
        // The outcome shows up either as a sheet callback or as visible toast text on the sheet,
        // so either one ends the wait.
        waitFor("Alipay answer", () -> !sheetAnswers.isEmpty() || toast.getVisibility() == View.VISIBLE);
        System.out.println("Alipay pay -> " + (sheetAnswers.isEmpty() ? "sheet shows: " + toast.getText() : sheetAnswers.poll()));
        sheet.getView().findViewById(R.id.appPayCloseImageView).performClick();
        // Closing the sheet must add one more callback line within ten seconds.
        System.out.println("close -> " + poll("close", sheetAnswers));

        // Payment API: the shell installs and loads the SDK package, then serves calls through it.
        TapPaySDKLoader.setServerUrl(paymentServer.url());
        TapPaySDKLoader.init(app);
        // init returns at once and loads on its own thread, and getSDK stays null until that load
        // has finished.
        waitFor("TapPaySDKLoader.init", () -> TapPaySDKLoader.getSDK() != null);
        BlockingQueue<String> items = new LinkedBlockingQueue<>();
        PaymentUtils.queryItems(TapPaySDKLoader.getSDK(), new String[]{"gem_60", "gem_300"},
                new ITapPayment.Callback<Item[]>() {
                    @Override
                    public void onFinish(Item[] response) {
                        StringBuilder ids = new StringBuilder();
                        // Example: items gem_60 and gem_300 give "items: gem_60 gem_300".
                        for (Item item : response) {
                            ids.append(' ').append(item.id);
                        }
                        items.add("items:" + ids);
                    }

                    @Override
                    public void onError(ITapPayment.Error error) {
                        items.add("error: " + error);
                    }
                });
        System.out.println("queryItems -> " + poll("queryItems", items));

        // Voice rooms: init the engine against the voice backend, join a room, print the callbacks.
        VoiceServer voiceServer = new VoiceServer();
        Config config = new Config();
        config.appId = "demo_app";
        config.appKey = "demo_key";
        config.userId = new UserID("player_1");
        config.deviceId = new DeviceID("device_1");
        config.hostUrl = voiceServer.url();
        TapRTCEngine.get().init(app, config);
        System.out.println("TapRTCEngine.init -> ok");
        BlockingQueue<String> roomEvents = new LinkedBlockingQueue<>();
        TapRTCRoom room = TapRTCEngine.get().acquireRoom(new RoomID("lobby"));
        room.registerCallback(new RoomLog(roomEvents));
        room.join(new Authority("speaker"));
        // The first callback after join, whether success or failure, ends the wait. It is polled
        // off so the exit step sees only what came afterwards.
        waitFor("join", () -> !roomEvents.isEmpty());
        System.out.println("join -> " + roomEvents.poll());
        room.exit();
        waitFor("exit", () -> !roomEvents.isEmpty());
        System.out.println("exit -> " + roomEvents.poll());
        TapRTCEngine.get().destroy();
        voiceServer.stop();

        // Ad helpers: one request through an OkHttpClient with the EncryptInterceptor.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new EncryptInterceptor(new CryptoStrategy() {
            @Override
            public String encryptBytes(byte[] bytes) {
                return Base64.getEncoder().encodeToString(bytes);
            }

            @Override
            public String encryptString(String text) {
                return Base64.getEncoder().encodeToString(text.getBytes());
            }
        })).build();
        EchoServer echo = new EchoServer();
        // execute is synchronous, and closing the response releases its connection before the
        // recorded line is read.
        client.newCall(new Request.Builder().url(echo.url())
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"event\":\"show\"}")).build())
                .execute().close();
        System.out.println("EncryptInterceptor -> server received " + poll("EncryptInterceptor", echo.received));
        echo.stop();
        paymentServer.stop();
    }

    /**
     * Waits up to ten seconds for the next queued answer and fails the named step if none comes.
     */
    private static String poll(String step, BlockingQueue<String> answers) throws InterruptedException {
        String answer = answers.poll(10, TimeUnit.SECONDS);
        if (answer == null) {
            throw new AssertionError(step + ": no answer");
        }
        return answer;
    }
}
