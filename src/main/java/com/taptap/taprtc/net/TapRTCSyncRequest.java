package com.taptap.taprtc.net;

import com.taptap.taprtc.DeviceID;
import com.taptap.taprtc.RoomID;
import com.taptap.taprtc.UserID;

/**
 * Blocking calls to the voice backend; run them off the main thread.
 */
public interface TapRTCSyncRequest {
    /**
     * The app id and the open id to give the voice engine.
     */
    class InitResult {
        public final String appId;
        public final String openId;

        public InitResult(String appId, String openId) {
            this.appId = appId;
            this.openId = openId;
        }
    }

    /**
     * The room to enter and its token, as Base64 text.
     */
    class JoinRoomResult {
        public final String roomId;
        public final String token;

        public JoinRoomResult(String roomId, String token) {
            this.roomId = roomId;
            this.token = token;
        }
    }

    InitResult initialize(String appId, String appKey, UserID userId, DeviceID deviceId) throws TapNetException;

    /**
     * Gives the user behind an open id the voice engine reports.
     */
    UserID transformOpenID(String openId) throws TapNetException;

    JoinRoomResult acquireRoomToken(UserID userId, RoomID roomId, String authority) throws TapNetException;
}
