/*
 * Callers on any thread turn tracking URLs into GET requests and add them to a blocking queue.
 * Once started, the worker thread takes them in arrival order and sends each with its own
 * OkHttpClient, logging failures without retrying. A URL or header that OkHttp rejects is logged
 * and dropped at enqueue time. Interrupting the thread while it waits ends it.
 */
package com.tapsdk.tapad.internal.tracker;

import com.tapsdk.tapad.internal.utils.TapADLogger;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends queued tracking URLs as HTTP GET requests, one after another, on its own thread. A failed
 * send is logged and the worker goes on with the next one.
 */
public class EventWorker extends Thread {

    private final BlockingQueue<Request> queue = new LinkedBlockingQueue<>();
    private final OkHttpClient client = new OkHttpClient();

    public EventWorker(String name) {
        super(name);
        // As a daemon thread it does not keep the process alive.
        setDaemon(true);
    }

    public void enqueue(String url) {
        enqueue(url, Collections.<String, String>emptyMap());
    }

    /**
     * Null headers send none, and so does the empty map the one-argument overload passes.
     */
    public void enqueue(String url, Map<String, String> headers) {
        try {
            Request.Builder builder = new Request.Builder().url(url).get();
            if (headers != null) {
                builder.headers(Headers.of(headers));
            }
            queue.add(builder.build());
        } catch (IllegalArgumentException e) {
            TapADLogger.w("tracking url rejected: " + url + " " + e);
        }
    }

    @Override
    public void run() {
        while (true) {
            Request request;
            try {
                // take blocks while the queue is empty. An interrupt during this wait is the only
                // exit from the loop.
                request = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            // The response is closed after each send so its connection is released.
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    TapADLogger.w("track failed: " + request.url() + " code " + response.code());
                }
            } catch (Exception e) {
                // Network and other exceptions are logged, the request is dropped, and the loop
                // goes on to the next one.
                TapADLogger.w("track failed: " + request.url() + " " + e);
            }
        }
    }
}
