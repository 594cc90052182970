/*
 * Front end that hands tracking strings, optionally with request headers, to one background
 * EventWorker thread. The worker is created and started once, when the class is first initialized,
 * and every caller shares it. These methods only drop empty entries and enqueue; the work itself
 * happens on the worker.
 */
package com.tapsdk.tapad.internal.tracker;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

public class Tracker {

    /**
     * Shared by all calls; it is started in the static block, so it is running before any track
     * call can enqueue.
     */
    static EventWorker worker;

    static {
        worker = new EventWorker("TapADTracker_Thread");
        // 启动上报线程
        worker.start();
    }

    private Tracker() {

    }

    public static Tracker getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Track generic resources.
     *
     * @param content 资源地址
     */
    public void track(String content) {
        // Null and empty strings are both dropped.
        if (TextUtils.isEmpty(content)) return;
        worker.enqueue(content);
    }

    public void track(final String content, final Map<String, String> headers) {
        if (TextUtils.isEmpty(content)) return;
        worker.enqueue(content, headers);
    }

    public void trackAll(final List<String> urls) {
        // An empty list returns at once; a null list throws a NullPointerException.
        if (urls.size() < 1) return;
        for (String content : urls) {
            if (!TextUtils.isEmpty(content)) {
                worker.enqueue(content);
            }
        }

    }

    public void trackAll(final List<String> urls, final Map<String, String> headers) {
        if (urls.size() < 1) return;
        for (String content : urls) {
            if (!TextUtils.isEmpty(content)) {
                // The same headers map is queued with every URL in the list.
                worker.enqueue(content, headers);
            }
        }
    }

    // 线程安全的创建实例
    static class InstanceHolder {
        /**
         * The JVM creates this instance once, on the first getInstance call, without explicit
         * locking.
         */
        static Tracker instance = new Tracker();
    }

}
