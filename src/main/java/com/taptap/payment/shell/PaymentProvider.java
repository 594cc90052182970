/*
 * A content provider that hands out a few payment SDK values, each as a one-row cursor with a
 * single data column. onCreate opens the tap_payment shared preferences and registers the paths
 * under the authority made of the package name plus .tap_payment.provider. query serves the
 * version name, the stored version code, the constant 1 for api, the device id and the last check
 * time. update stores only the version code and the last check time. Preference access is
 * synchronized on the preferences object, so onCreate must run before any other method.
 */
package com.taptap.payment.shell;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taptap.shadow.dynamic.host.PluginManifestParser;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.UUID;

public class PaymentProvider extends ContentProvider {
    private static final String TAG = "PaymentProvider";
    private static final String DEVICE_ID_KEY = "device_id";
    private static final String LAST_CHECK_TIME_KEY = "last_check_time";
    private static final String VERSION_CODE_KEY = "version_code";

    public static class PATH {
        public static final String VERSION = "version";
        public static final String API = "api";
        public static final String DEVICE_ID = "device_id";
        public static final String LAST_CHECK_TIME = "last_check_time";
        public static final String VERSION_CODE = "version_code";

    }

    /**
     * Codes the matcher returns for each path. query and update switch on them, and NO_MATCH falls
     * through to their defaults.
     */
    static class MATCHER {
        static final int VERSION = 2;
        static final int VERSION_CODE = 3;
        static final int API = 4;
        static final int DEVICE_ID = 5;
        static final int LAST_CHECK_TIME = 6;
    }

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SharedPreferences preferences;

    private String getDeviceId() {
        // Holding the lock across the read and the write keeps two callers from generating
        // different ids at once.
        synchronized (preferences) {
            String uuid = preferences.getString(DEVICE_ID_KEY, null);
            // The id is created once and then kept in preferences. If it is absent, it is taken
            // from the first line of the older tap_payment/uuid file in the files folder. A random
            // UUID is generated only when that file is missing, unreadable or empty.
            if (uuid == null) {
                try (BufferedReader reader = new BufferedReader(new FileReader(new File(getContext().getFilesDir(), Constants.OLD_UUID_PATH)))) {
                    uuid = reader.readLine();
                } catch (Throwable ignore) {
                    uuid = null;
                }
                if (uuid == null) {
                    uuid = UUID.randomUUID().toString();
                }
                preferences.edit().putString(DEVICE_ID_KEY, uuid).apply();
            }
            return uuid;
        }
    }

    private long getLastCheckTime() {
        synchronized (preferences) {
            // Returns 0 until update stores a value.
            return preferences.getLong(LAST_CHECK_TIME_KEY, 0);
        }
    }

    private String getVersion() {
        try {
            // Reads the config of the sdk.zip stored under the current version code's folder and
            // returns its UUID_NickName entry. Any failure yields null, which becomes a null cell
            // in the cursor.
            JSONObject config = PluginManifestParser.getConfigJson(Constants.SDK_PACKAGE(getContext().getFilesDir(), getVersionCode()));
            return config.getString("UUID_NickName");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private long getVersionCode() {
        synchronized (preferences) {
            // Returns 0 until a version code has been stored through update.
            return preferences.getLong(VERSION_CODE_KEY, 0);
        }
    }

    private void putLastCheckTime(long timestamp) {
        synchronized (preferences) {
            // apply() writes to disk in the background, but the new value is visible to the next
            // read at once.
            preferences.edit().putLong(LAST_CHECK_TIME_KEY, timestamp).apply();
        }
    }

    private void putVersionCode(long version) {
        synchronized (preferences) {
            preferences.edit().putLong(VERSION_CODE_KEY, version).apply();
        }
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        preferences = getContext().getSharedPreferences("tap_payment", Context.MODE_PRIVATE);
        // The authority comes from the package name, so each host app has its own. For package a.b
        // the authority is a.b.tap_payment.provider.
        Uri contentUri = Uri.parse("content://" + getContext().getPackageName() + ".tap_payment.provider");
        matcher.addURI(contentUri.getAuthority(), PATH.VERSION, MATCHER.VERSION);
        matcher.addURI(contentUri.getAuthority(), PATH.VERSION_CODE, MATCHER.VERSION_CODE);
        matcher.addURI(contentUri.getAuthority(), PATH.API, MATCHER.API);
        matcher.addURI(contentUri.getAuthority(), PATH.DEVICE_ID, MATCHER.DEVICE_ID);
        matcher.addURI(contentUri.getAuthority(), PATH.LAST_CHECK_TIME, MATCHER.LAST_CHECK_TIME);
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        MatrixCursor cursor = null;
        // A uri that matches no path returns a null cursor rather than an empty one.
        switch (matcher.match(uri)) {
            case MATCHER.VERSION:
                cursor = new MatrixCursor(new String[]{"data"});
                cursor.addRow(new Object[]{getVersion()});
                break;
            case MATCHER.VERSION_CODE:
                cursor = new MatrixCursor(new String[]{"data"});
                cursor.addRow(new Object[]{getVersionCode()});
                break;
            case MATCHER.API:
                cursor = new MatrixCursor(new String[]{"data"});
                // The api path always answers 1, no matter what is stored.
                cursor.addRow(new Object[]{1});
                break;
            case MATCHER.DEVICE_ID:
                cursor = new MatrixCursor(new String[]{"data"});
                cursor.addRow(new Object[]{getDeviceId()});
                break;
            case MATCHER.LAST_CHECK_TIME:
                cursor = new MatrixCursor(new String[]{"data"});
                cursor.addRow(new Object[]{getLastCheckTime()});
                break;
            default:
                break;
        }
        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        switch (matcher.match(uri)) {
            case MATCHER.VERSION_CODE:
                // The new value is read from the data key of values. For example, data=42 stores
                // 42 as the version code.
                putVersionCode(values.getAsLong("data"));
                return 0;
            case MATCHER.LAST_CHECK_TIME:
                putLastCheckTime(values.getAsLong("data"));
                return 0;
        }
        // Returns 0 for the two writable paths and -1 for every other uri, rather than a count of
        // rows.
        return -1;
    }
}
