/*
 * Engine that, on init, calls rtcSyncRequest.initialize, sets up tmgContext with the returned app
 * id and open id, and registers itself with TMGCallbackDispatcher. Events it receives are
 * forwarded through GMEEventDispatcher to the current room only, so one room at a time gets them.
 * Rooms from acquireRoom and acquireRangeAudioRoom share tmgContext and rtcSyncRequest with the
 * engine, so init must run before them.
 */
package com.taptap.taprtc.gme;

import android.app.Application;
import android.content.Intent;

import com.taptap.taprtc.Config;
import com.taptap.taprtc.RoomID;
import com.taptap.taprtc.TapRTCEngine;
import com.taptap.taprtc.TapRTCException;
import com.taptap.taprtc.TapRTCRoom;
import com.taptap.taprtc.net.TapNetException;
import com.taptap.taprtc.net.TapRTCSyncRequest;
import com.tencent.TMG.c_2;

public class GMERTCEngine extends TapRTCEngine implements TMGDispatcherBase {
    c_2 tmgContext;

    /**
     * Volatile and written under the engine lock; while it is null, OnEvent drops every event.
     */
    volatile GMERTCRoom currentRoom;

    public synchronized void setCurrentRoom(GMERTCRoom room) {
        this.currentRoom = room;
    }

    @Override
    public void init(Application context, Config config) throws TapRTCException {
        super.init(context, config);
        TapRTCSyncRequest.InitResult initResult;
        try {
            // A network failure is rethrown as TapRTCException before tmgContext is created.
            initResult = rtcSyncRequest.initialize(config.appId, config.appKey, config.userId, config.deviceId);
        } catch (TapNetException e) {
            throw new TapRTCException("Init failure!", e);
        }
        this.tmgContext = c_2.g(context);
        this.tmgContext.y(TMGCallbackDispatcher.getInstance());
        this.tmgContext.E();
        int ret = tmgContext.l(initResult.appId, initResult.openId);
        // Returns 0 and 7015 both count as success; any other code goes to
        // GMEErrorHelper.checkGMEError.
        if (ret != 0 && ret != 7015) {
            GMEErrorHelper.checkGMEError(ret);
        }
        EnginePollHelper.createEnginePollHelper(false);
        // Registered only after the context is set up, so events before this point are not routed
        // to rooms.
        TMGCallbackDispatcher.getInstance().registerSubDispatcher(this);
        audioDevice = new GMEAudioDevice(tmgContext);
    }

    @Override
    public TapRTCRoom acquireRoom(RoomID roomID) {
        roomID.validate();
        return new GMERTCRoom(tmgContext, rtcSyncRequest, config, roomID, false);
    }

    @Override
    public void releaseRoom(TapRTCRoom room) {
        
    }

    @Override
    public boolean pause() {
        return tmgContext.n() == 0;
    }

    @Override
    public boolean resume() {
        return tmgContext.p() == 0;
    }

    /**
     * Synchronized like setCurrentRoom, so an event goes to the room that is current when it
     * arrives, not one being swapped in.
     */
    @Override
    public synchronized void OnEvent(c_2.b_2 event, Intent intent) {
        if (currentRoom != null) {
            GMEEventDispatcher.get().pushEvent(currentRoom, event, intent);
        }
    }

    @Override
    public GMERTCRoom getCurrentRoom() {
        return currentRoom;
    }

    @Override
    public TapRTCRoom acquireRangeAudioRoom(RoomID roomID) {
        roomID.validate();
        return new GMERTCRoom(tmgContext, rtcSyncRequest, config, roomID, true);
    }

    @Override
    public void destroy() {
        EnginePollHelper.destroyEnginePollHelper();
        TMGCallbackDispatcher.getInstance().unregisterSubDispatcher(this);
        this.tmgContext.E();
    }
}
