package com.taptap.taprtc.gme;

import android.content.Intent;

import com.tencent.TMG.c_2;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The delegate the voice engine is given; passes each engine event on to every registered
 * sub-dispatcher (each registered once, however often it registers).
 */
public class TMGCallbackDispatcher implements c_2.Delegate {
    private static final TMGCallbackDispatcher instance = new TMGCallbackDispatcher();

    private final Set<TMGDispatcherBase> subDispatchers = new CopyOnWriteArraySet<>();

    public static TMGCallbackDispatcher getInstance() {
        return instance;
    }

    public void registerSubDispatcher(TMGDispatcherBase dispatcher) {
        subDispatchers.add(dispatcher);
    }

    public void unregisterSubDispatcher(TMGDispatcherBase dispatcher) {
        subDispatchers.remove(dispatcher);
    }

    @Override
    public void OnEvent(c_2.b_2 event, Intent intent) {
        for (TMGDispatcherBase dispatcher : subDispatchers) {
            dispatcher.OnEvent(event, intent);
        }
    }
}
