package com.taptap.taprtc;

import android.app.Application;
import android.content.Context;

import com.taptap.taprtc.gme.GMERTCEngine;
import com.taptap.taprtc.net.TapRTCSyncRequest;
import com.taptap.taprtc.net.TapRTCSyncRequestImpl;

/**
 * The voice-room engine; get() gives the one engine of the process. init keeps the app and its
 * settings and makes the requests to the configured voice backend; the subclass then starts the
 * voice engine.
 */
public abstract class TapRTCEngine {
    private static TapRTCEngine engine;

    public static synchronized TapRTCEngine get() {
        if (engine == null) {
            engine = new GMERTCEngine();
        }
        return engine;
    }

    protected Application context;

    protected Config config;

    protected TapRTCSyncRequest rtcSyncRequest;

    /**
     * Set by a successful init.
     */
    protected TapRTCAudioDevice audioDevice;

    public void init(Application context, Config config) throws TapRTCException {
        this.context = context;
        this.config = config;
        this.rtcSyncRequest = new TapRTCSyncRequestImpl(config.hostUrl);
    }

    public Context getAndroidContext() {
        return context;
    }

    public TapRTCAudioDevice audioDevice() {
        return audioDevice;
    }

    public abstract TapRTCRoom acquireRoom(RoomID roomID);

    public abstract TapRTCRoom acquireRangeAudioRoom(RoomID roomID);

    public abstract void releaseRoom(TapRTCRoom room);

    public abstract TapRTCRoom getCurrentRoom();

    public abstract boolean pause();

    public abstract boolean resume();

    public abstract void destroy();
}
