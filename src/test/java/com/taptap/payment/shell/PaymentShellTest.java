/*
 * Drives the payment shell end to end under Robolectric. TapPaySDKLoader installs an SDK package
 * from a payment server; the tests then read install state through the shell's content provider,
 * route calls through PaymentUtils, and check updates, return links, error parcelling, downloads
 * and plugin extraction. The query and update helpers talk to the provider by path under one
 * authority. init blocks until the loader publishes a new SDK object. Callback results collect in
 * the shared answers list in arrival order, and assertions compare against that order.
 */
package com.taptap.payment.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import com.taptap.payment.api.ITapPayment;
import com.taptap.payment.api.ITapPayment.Error;
import com.taptap.payment.api.PaymentUtils;
import com.taptap.payment.api.bean.Item;
import com.taptap.payment.api.bean.Order;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentShellTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Each callback result in call order: the response object on success, or the error code on
     * failure.
     */
    private final List<Object> answers = new ArrayList<>();
    private final ITapPayment.Callback<Object> callback = new ITapPayment.Callback<Object>() {
        public void onFinish(Object response) { answers.add(response); }
        public void onError(Error error) { answers.add(error.code); }
    };

    /**
     * Passes the server URL (null included) to the loader and starts it, then waits until getSDK
     * returns an object other than the one before, which marks the finished load.
     */
    private ITapPayment init(String serverUrl) throws Exception {
        ITapPayment before = TapPaySDKLoader.getSDK();
        TapPaySDKLoader.setServerUrl(serverUrl);
        TapPaySDKLoader.init(app);
        // Polls every 20 ms; the assertion fails the test once the 10 second deadline has passed.
        for (long end = System.currentTimeMillis() + 10000; TapPaySDKLoader.getSDK() == before; Thread.sleep(20)) {
            assertTrue("SDK not loaded", System.currentTimeMillis() < end);
        }
        return TapPaySDKLoader.getSDK();
    }

    private Uri uri(String path) {
        // Every provider path sits under this one authority, e.g. "version_code" or "device_id".
        return Uri.parse("content://com.tapsdk.payment.tap_payment.provider/" + path);
    }

    /**
     * Reads the first column of the first row, as a Long for integer columns and as a String
     * otherwise, so a null column gives null.
     */
    private Object query(String path) {
        try (Cursor c = app.getContentResolver().query(uri(path), null, null, null, null)) {
            c.moveToFirst();
            return c.getType(0) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(0) : c.getString(0);
        }
    }

    /**
     * Writes the long under key "data" and returns the provider's result, which the tests expect
     * to be 0 when accepted and -1 when refused.
     */
    private int update(String path, long value) {
        ContentValues values = new ContentValues();
        values.put("data", value);
        return app.getContentResolver().update(uri(path), values, null, null);
    }

    /**
     * Builds a zip in memory from alternating name and byte-array arguments, e.g. zip("a", b)
     * holds one entry "a". Nesting a call builds a zip inside a zip.
     */
    private static byte[] zip(Object... namesAndBytes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndBytes.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) namesAndBytes[i]));
                zip.write((byte[]) namesAndBytes[i + 1]);
            }
        }
        return out.toByteArray();
    }

    /**
     * Starts from the bundled package, version 1 "1.0.0" with a check time set. It then routes
     * each PaymentUtils call and finally checks the daily update. Backdating the last check by 25
     * hours lets version 2 install. Version 3, published right after, is expected to stay
     * uninstalled because the check time is recent again.
     */
    @Test
    public void installsBundledPackageServesItsCallsAndUpdatesDaily() throws Exception {
        PaymentServer server = new PaymentServer();
        ITapPayment sdk = init(server.url());
        assertEquals(1L, query("version_code"));
        assertEquals("1.0.0", query("version"));
        assertTrue((Long) query("last_check_time") > 0);

        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The item array is taken from answers at once, so the callback is expected to run before
        // queryItems returns.
        PaymentUtils.queryItems(sdk, new String[]{"gem", "coin"}, callback);
        Item[] items = (Item[]) answers.remove(0);
        assertEquals(Arrays.asList("gem", "coin"), Arrays.asList(items[0].id, items[1].id));
        PaymentUtils.requestPayFlow(sdk, activity, "gem", 1, null, new ITapPayment.PayCallback() {
            public void onFinish(Order order, String message) { answers.add(order); }
            public void onError(Error error, String msg) { answers.add(error.code); }
            public void onCancel(String orderId) { answers.add(orderId); }
        });
        PaymentUtils.openUserOrderList(sdk, activity);
        assertEquals("com.taptap.payment.sdk.OrderListActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Order order = new Order();
        order.id = "o1";
        order.token = "t1";
        PaymentUtils.consumeOrder(sdk, order, callback);
        sdk.queryOrder("o1", (ITapPayment.Callback) callback);
        // The pay flow, consume and query each end in an error code, collected in that call order.
        assertEquals(Arrays.asList(Error.Code.ORDER_CREATE_FAILED, Error.Code.ORDER_NOT_FOUND,
                Error.Code.ORDER_NOT_FOUND), answers);

        String config = "{\"UUID_NickName\":\"2.0.0\",\"version_code\":2,\"entry\":\"com.taptap.payment.sdk.PaymentSdk\"}";
        // The package is an outer zip holding sdk.zip, which itself holds config.json, and an
        // empty manager.apk.
        server.publishSdk(2, zip("sdk.zip", zip("config.json", config.getBytes()), "manager.apk", new byte[0]));
        // 25 hours back is more than a day, so the next init is expected to check for updates.
        update("last_check_time", System.currentTimeMillis() - 25 * 3600 * 1000L);
        init(server.url());
        assertEquals(2L, query("version_code"));
        assertEquals("2.0.0", query("version"));
        // Swapping every '2' for '3' turns the config into version_code 3 and version "3.0.0".
        server.publishSdk(3, zip("sdk.zip", zip("config.json", config.replace('2', '3').getBytes()), "manager.apk", new byte[0]));
        init(server.url());
        assertEquals(2L, query("version_code"));
        server.stop();
    }

    /**
     * Each link is opened in IntentReceiveActivity. The two recognised return links are forwarded
     * with their data to the named activity in package com.tapsdk.payment; the other two start
     * nothing. In every case the receiving activity finishes.
     */
    @Test
    public void returnLinksReachThePackage() throws Exception {
        init(null);
        String[][] links = {
                {"stripesdk://payment_return_url?payment_intent=pi_1", "com.stripe.android.payments.StripeBrowserProxyReturnActivity"},
                {"com.tapsdk.payment.braintree://return", "com.taptap.payment.sdk.payments.BraintreeActivity"},
                {"stripesdk://other", null}, {"https://example.com/pay", null}};
        for (String[] link : links) {
            Activity activity = Robolectric.buildActivity(IntentReceiveActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link[0]))).create().get();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[1], started == null ? null : started.getComponent().getClassName());
            if (started != null) {
                assertEquals(link[0], started.getDataString());
                assertEquals("com.tapsdk.payment", started.getComponent().getPackageName());
            }
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void providerAnswersEachPathAndTakesUpdates() throws Exception {
        // A legacy id file is written, and device_id is expected to return its text without the
        // newline. The id still reads back after the file is deleted, so the first read must keep
        // it.
        File old = new File(app.getFilesDir(), Constants.OLD_UUID_PATH);
        old.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(old)) {
            out.write("old-uuid\n".getBytes());
        }
        assertEquals("old-uuid", query("device_id"));
        old.delete();
        assertEquals("old-uuid", query("device_id"));
        assertEquals(1L, query("api"));
        assertNull(query("version"));
        assertEquals(0L, query("last_check_time"));
        // An accepted update returns 0, and the written value then reads back.
        assertEquals(0, update("last_check_time", 1234L));
        assertEquals(1234L, query("last_check_time"));
        // 3000000000 is beyond the int range, so the provider must keep this value as a long.
        assertEquals(0, update("version_code", 3000000000L));
        assertEquals(3000000000L, query("version_code"));
        // The api path refuses updates with -1.
        assertEquals(-1, update("api", 2));
        // An unknown path gives no cursor at all.
        assertNull(app.getContentResolver().query(uri("other"), null, null, null, null));
    }

    @Test
    public void errorKeepsMessageAndCodeThroughParcel() {
        Parcel parcel = Parcel.obtain();
        new Error(Error.Code.ITEM_INFO_CHANGE, "changed").writeToParcel(parcel, 0);
        parcel.writeInt(4);
        // Rewinding is needed, or the reads would start past the written data.
        parcel.setDataPosition(0);
        Error error = Error.CREATOR.createFromParcel(parcel);
        assertEquals("changed", error.getMessage());
        assertEquals(Error.Code.ITEM_INFO_CHANGE, error.code);
        assertEquals(Error.Code.UNKNOWN, Error.Code.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    @Test
    public void downloadReportsFailureCodes() throws Exception {
        PaymentServer server = new PaymentServer();
        final List<Integer> codes = new ArrayList<>();
        DownloadHelper.OnDownloadListener listener = new DownloadHelper.OnDownloadListener() {
            public void onDownloadSuccess(String filePath) { codes.add(200); }
            public void onDownloading(int progress) { }
            public void onDownloadFailed(int code, String msg) { codes.add(code); }
        };
        File file = new File(app.getCacheDir(), "9.zip");
        DownloadHelper.get().download(server.url() + "/sdk/9.zip", file, listener);
        server.stop();
        DownloadHelper.get().download(server.url() + "/sdk/9.zip", file, listener);
        assertEquals(Arrays.asList(404, -1), codes);
        assertFalse(file.exists());
    }

    @Test
    public void extractPluginSkipsEntriesLeavingTheFolder() throws Throwable {
        File dir = new File(app.getCacheDir(), "plugin/out");
        File pkg = new File(app.getCacheDir(), "plugin/pkg.zip");
        pkg.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(pkg)) {
            out.write(zip("../evil.zip", new byte[]{1}, "a/../../evil.apk", new byte[]{2},
                    "lib/manager.apk", new byte[]{3}, "sdk.zip", new byte[]{4}, "notes.txt", new byte[]{5}));
        }
        FileUtils.extractPlugin(pkg, dir);
        String[] names = dir.list();
        Arrays.sort(names);
        assertArrayEquals(new String[]{"manager.apk", "sdk.zip"}, names);
        // Nothing is written into the parent folder either.
        assertFalse(new File(app.getCacheDir(), "plugin/evil.zip").exists());
    }
}
