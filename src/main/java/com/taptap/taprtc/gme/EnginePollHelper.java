package com.taptap.taprtc.gme;

import android.os.Handler;
import android.os.Looper;

import com.taptap.taprtc.NativeBridge;
import com.taptap.taprtc.TapRTCEngine;
import com.tencent.TMG.c_2;

/**
 * Polls the voice engine on the main thread at a steady interval until destroyed, so that its
 * events come out: through the native core when it drives the engine, else through the engine
 * context. One helper at a time; creating another replaces it.
 */
public class EnginePollHelper {
    private static final long POLL_INTERVAL_MS = 33;

    private static EnginePollHelper current;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final boolean nativeCore;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (nativeCore) {
                NativeBridge.poll();
            } else {
                final c_2 tmgContext = ((GMERTCEngine) TapRTCEngine.get()).tmgContext;
                if (tmgContext != null) {
                    tmgContext.E();
                }
            }
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    private EnginePollHelper(boolean nativeCore) {
        this.nativeCore = nativeCore;
    }

    public static synchronized void createEnginePollHelper(boolean nativeCore) {
        destroyEnginePollHelper();
        current = new EnginePollHelper(nativeCore);
        current.handler.post(current.poll);
    }

    public static synchronized void destroyEnginePollHelper() {
        if (current != null) {
            current.handler.removeCallbacks(current.poll);
            current = null;
        }
    }
}
