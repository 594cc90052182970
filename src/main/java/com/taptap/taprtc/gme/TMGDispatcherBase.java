package com.taptap.taprtc.gme;

import android.content.Intent;

import com.tencent.TMG.c_2;

/**
 * Receives the voice engine's events: the engine, and through it the current room.
 */
public interface TMGDispatcherBase {
    void OnEvent(c_2.b_2 event, Intent intent);
}
