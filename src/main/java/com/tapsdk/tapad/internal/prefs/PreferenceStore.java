/*
 * Hands out one SharedPreferences wrapper per file name, all opened on one process-wide
 * application Context. init must run before getInstance: until it does, getInstance returns null.
 * Instances are cached in a concurrent map keyed by file name, so the same name yields the same
 * object. Every write goes through apply, which updates memory at once and writes to disk later
 * without reporting success.
 */
package com.tapsdk.tapad.internal.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.tapsdk.tapad.internal.utils.TapADLogger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PreferenceStore {

    /**
     * Set at most once by init, and shared by every store. It is volatile so that threads calling
     * getInstance see a context set on another thread.
     */
    private volatile static Context appContext;
    private volatile SharedPreferences prefs;
    private static Map<String, PreferenceStore> instances = new ConcurrentHashMap<>();

    private PreferenceStore(String spName) {
        this.prefs = appContext.getApplicationContext().getSharedPreferences(spName,
                Context.MODE_PRIVATE);
    }

    /**
     * init static method for PreferenceStore
     * Make sure PreferenceStore is operated after called init
     */
    public static synchronized void init(Context context) {
        // A second init is ignored with a warning, so the first caller's context stays in use.
        if (isInitialized()) {
            TapADLogger.w("no need to reinitialize");
            return;
        }
        appContext = context.getApplicationContext();

    }

    public static PreferenceStore getInstance(String spName) {

        // Callers must handle null here, because an uninitialized store gives null rather than an
        // exception.
        if (appContext == null) {
            return null;
        }
        // A null name fails here with a NullPointerException from isEmpty; an empty name gets an
        // IllegalArgumentException.
        if (spName.isEmpty()) {
            throw new IllegalArgumentException("sp name empty");
        }
        if (instances.containsKey(spName)) {
            return instances.get(spName);
        }
        // A name not yet cached opens its preferences file and caches the wrapper for later calls.
        PreferenceStore preferenceStore = new PreferenceStore(spName);
        instances.put(spName, preferenceStore);
        return preferenceStore;
    }

    public static boolean isInitialized() {
        return appContext != null;
    }

    public int getInt(String key, int defValue) {
        if (!isInitialized()) {
            return 0;
        }
        return prefs.getInt(key, defValue);
    }

    public String getString(String key, String defValue) {
        if (!isInitialized()) {
            return "";
        }
        return prefs.getString(key, defValue);
    }

    public Set<String> getStringSet(String key, Set<String> defValues) {
        if (!isInitialized()) {
            return new HashSet<>();
        }
        return prefs.getStringSet(key, defValues);
    }

    public void clear() {
        if (!isInitialized()) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Removes every key in this preferences file, not only keys written through this class.
        editor.clear().apply();
    }

    public boolean contains(String key) {
        if (!isInitialized()) {
            return false;
        }
        return prefs.contains(key);
    }

    public void putInt(String key, int value) {
        if (!isInitialized()) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // The write is visible to readers at once, but any disk failure is not reported to the
        // caller.
        editor.putInt(key, value).apply();
    }

    public void putString(String key, String value) {
        if (!isInitialized()) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value).apply();
    }

    public void putStringSet(String key, Set<String> values) {
        if (!isInitialized()) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Android expects a set passed here, or returned by getStringSet, not to be modified
        // afterwards.
        editor.putStringSet(key, values).apply();
    }

    public void remove(String key) {
        if (!isInitialized()) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key).apply();
    }

}
