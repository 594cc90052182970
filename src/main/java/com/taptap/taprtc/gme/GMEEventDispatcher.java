package com.taptap.taprtc.gme;

import android.content.Intent;

import com.tencent.TMG.c_2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hands engine events to a room on one background thread, in the order pushed, because a room may
 * call the voice backend while it handles one.
 */
public class GMEEventDispatcher {
    private static final GMEEventDispatcher instance = new GMEEventDispatcher();

    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "gme-events");
        thread.setDaemon(true);
        return thread;
    });

    public static GMEEventDispatcher get() {
        return instance;
    }

    public void pushEvent(TMGDispatcherBase room, c_2.b_2 event, Intent intent) {
        worker.execute(() -> room.OnEvent(event, intent));
    }
}
