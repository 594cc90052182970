/*
 * Runs on a worker thread that init starts. It copies the package bundled in assets to a file and
 * installs it, optionally downloads and installs a newer one, then loads whichever version the
 * provider records and publishes it through getSDK. Install state lives in the app's content
 * provider as two numbers, the installed version code and the time of the last update check. A
 * version is extracted only when it is newer than the recorded one, so later starts reuse it. Any
 * failure is logged rather than thrown, and sdk is then not assigned.
 */
package com.taptap.payment.shell;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.taptap.payment.api.ITapPayment;
import com.taptap.shadow.dynamic.host.PluginLoader;
import com.taptap.shadow.dynamic.host.PluginManifestParser;

import org.json.JSONObject;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Installs the SDK package (the one bundled in assets, or a newer one from the payment server),
 * records its version through {@link PaymentProvider} and loads it.
 */
public class TapPaySDKLoader {
    private static final String TAG = "TapPaySDKLoader";
    /**
     * One day in milliseconds: 24*60*60*1000 = 86,400,000.
     */
    private static final long CHECK_INTERVAL = 24 * 60 * 60 * 1000L;

    private static volatile String serverUrl;
    /**
     * volatile, so the value assigned on the loader thread is seen by callers of getSDK on other
     * threads.
     */
    private static volatile ITapPayment sdk;

    /**
     * The payment server asked for newer packages ({@code GET <url>/sdk/latest}); while it is null
     * no check is made.
     */
    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    /**
     * @return the loaded SDK, or null until {@link #init(Context)} has loaded it
     */
    public static ITapPayment getSDK() {
        return sdk;
    }

    /**
     * Called by the host app once at start; installs and loads the SDK package on a worker thread.
     */
    public static void init(Context context) {
        // Keeps only the application context, so the worker holds no activity.
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                load(app);
            }
        }, TAG).start();
    }

    private static void load(Context context) {
        File root = context.getFilesDir();
        try {
            // The bundled package goes through install on every start; install skips extraction
            // when its version is not newer than the recorded one.
            File inner = Constants.TMP(root, Constants.INNER_SDK_NAME);
            FileUtils.copyFileFromAssets(context, Constants.INNER_SDK_NAME, inner);
            install(context, inner);
            // A failed update check is only logged, so the bundled or already installed version is
            // still loaded.
            try {
                checkUpdate(context);
            } catch (Throwable e) {
                Log.w(TAG, "update check failed", e);
            }
            // The version is read back after the check, so a package the check has just installed
            // is the one that gets loaded.
            long versionCode = read(context, PaymentProvider.PATH.VERSION_CODE);
            sdk = new TapPaymentDynamicImpl(PluginLoader.load(Constants.SDK_MANAGER(root, versionCode),
                    Constants.SDK_PACKAGE(root, versionCode), ITapPayment.class));
        } catch (Throwable e) {
            Log.e(TAG, "loading the SDK failed", e);
        } finally {
            // Removes the Constants.TMP(root) directory after success and failure alike.
            FileUtils.deleteDirectory(Constants.TMP(root));
        }
    }

    /**
     * Installs the package into SDK(filesDir, versionCode) and records its version, unless that
     * version or a newer one is installed already.
     */
    private static void install(Context context, File pkg) throws Throwable {
        // The package is first extracted to the temporary directory only to read version_code from
        // its manifest.
        File tmp = Constants.TMP(context.getFilesDir());
        FileUtils.extractPlugin(pkg, tmp);
        long versionCode = PluginManifestParser.getConfigJson(new File(tmp, Constants.SDK_PACKAGE_NAME)).getLong("version_code");
        // Example: with 3 recorded, a package of version 4 is extracted to SDK(filesDir, 4) and 4
        // is recorded; version 3 or lower changes nothing. The version is recorded after
        // extraction, so a failed extraction leaves the old version in use.
        if (versionCode > read(context, PaymentProvider.PATH.VERSION_CODE)) {
            FileUtils.extractPlugin(pkg, Constants.SDK(context.getFilesDir(), versionCode));
            write(context, PaymentProvider.PATH.VERSION_CODE, versionCode);
        }
    }

    private static void checkUpdate(Context context) throws Throwable {
        long now = System.currentTimeMillis();
        // Skips when no server url is set or less than a day has passed. For example, a last check
        // at 1,000,000 and now at 50,000,000 gives 49,000,000, which is under 86,400,000, so no
        // request is made.
        if (serverUrl == null || now - read(context, PaymentProvider.PATH.LAST_CHECK_TIME) < CHECK_INTERVAL) {
            return;
        }
        JSONObject latest;
        Request request = new Request.Builder().url(serverUrl + "/sdk/latest").build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            latest = new JSONObject(response.body().string());
        }
        // The check time is written only after an answer has been parsed. A failed request is
        // retried on the next start, while a failed download waits a full day.
        write(context, PaymentProvider.PATH.LAST_CHECK_TIME, now);
        long versionCode = latest.optLong("version_code");
        // Nothing is downloaded unless the server offers a version newer than the recorded one.
        if (versionCode <= read(context, PaymentProvider.PATH.VERSION_CODE)) {
            return;
        }
        // The listener stores the path in a one-slot array. The package is installed only if
        // onDownloadSuccess has set it by the time download returns.
        final String[] downloaded = new String[1];
        DownloadHelper.get().download(latest.getString("url"), Constants.TMP(context.getFilesDir(), versionCode + ".zip"),
                new DownloadHelper.OnDownloadListener() {
                    @Override
                    public void onDownloadSuccess(String filePath) {
                        downloaded[0] = filePath;
                    }

                    @Override
                    public void onDownloading(int progress) {
                    }

                    @Override
                    public void onDownloadFailed(int code, String msg) {
                        Log.w(TAG, "download failed: " + code + " " + msg);
                    }
                });
        if (downloaded[0] != null) {
            install(context, new File(downloaded[0]));
        }
    }

    private static Uri uri(Context context, String path) {
        return Uri.parse("content://" + context.getPackageName() + ".tap_payment.provider/" + path);
    }

    private static long read(Context context, String path) {
        try (Cursor cursor = context.getContentResolver().query(uri(context, path), null, null, null, null)) {
            // Each value is the first column of the first row of the provider's answer.
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    private static void write(Context context, String path, long value) {
        ContentValues values = new ContentValues();
        // The new value goes into the data column of the row at that path.
        values.put("data", value);
        context.getContentResolver().update(uri(context, path), values, null, null);
    }
}
