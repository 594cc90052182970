/*
 * Implements TapRTCAudioDevice by forwarding each call to the object returned by tmgContext.e(),
 * where a return of 0 counts as success. Volumes are halved on the way out and doubled on the way
 * in, and the loopback flag is remembered locally.
 */
package com.taptap.taprtc.gme;

import com.taptap.taprtc.TapRTCAudioDevice;
import com.tencent.TMG.c_2;

public class GMEAudioDevice implements TapRTCAudioDevice {
    c_2 tmgContext;

    boolean loopbackEnabled = false;

    public GMEAudioDevice(c_2 tmgContext) {
        this.tmgContext = tmgContext;
    }

    @Override
    public boolean enableAudioPlay(boolean enable) {
        return tmgContext.e().e(enable) == 0;
    }

    @Override
    public boolean enableMic(boolean enable) {
        return tmgContext.e().i(enable) == 0;
    }

    @Override
    public boolean enableSpeaker(boolean enable) {
        return tmgContext.e().k(enable) == 0;
    }

    /**
     * The flag changes only when the call is accepted, so isLoopbackEnabled reports the last
     * accepted setting, or false until one succeeds.
     */
    @Override
    public synchronized boolean enableLoopback(boolean enable) {
        boolean accepted = tmgContext.e().h(enable) == 0;
        if (accepted) {
            loopbackEnabled = enable;
        }
        return accepted;
    }

    @Override
    public int getMicVolume() {
        return toTapVolume(tmgContext.e().n());
    }

    @Override
    public int getSpeakerVolume() {
        return toTapVolume(tmgContext.e().s());
    }

    @Override
    public boolean isAudioPlayEnabled() {
        return tmgContext.e().w();
    }

    @Override
    public boolean isMicEnable() {
        return tmgContext.e().m() == 1;
    }

    @Override
    public boolean isSpeakerEnabled() {
        return tmgContext.e().r() == 1;
    }

    @Override
    public synchronized boolean isLoopbackEnabled() {
        return loopbackEnabled;
    }

    @Override
    public void setMicVolume(int volume) {
        tmgContext.e().D(toGmeVolume(volume));
    }

    @Override
    public boolean setSpeakerVolume(int volume) {
        return tmgContext.e().E(toGmeVolume(volume)) == 0;
    }

    /**
     * Integer halving: 200 becomes 100, and 101 becomes 50, so an odd value loses one.
     */
    private int toTapVolume(int volume) {
        return volume/2;
    }

    /**
     * Doubling: a volume of 50 is passed on as 100.
     */
    private int toGmeVolume(int volume) {
        return volume * 2;
    }
}
