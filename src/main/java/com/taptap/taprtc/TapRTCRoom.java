/*
 * Base for one voice room: holds its RoomID, the sync request used to look up users, and listeners
 * that hear room events. Subclasses supply joining, leaving and per-user audio control, and report
 * events through foreachCallback, which delivers them on the main thread. Two concurrent maps
 * cache the open id to UserID translation in both directions, so open ids already resolved skip
 * the lookup.
 */
package com.taptap.taprtc;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.taptap.taprtc.net.TapNetException;
import com.taptap.taprtc.net.TapRTCSyncRequest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class TapRTCRoom {
    public interface Callback {
        void onEnterSuccess();
        void onEnterFailure(String errorMsg);
        void onExit();
        void onUserSpeakStart(@NonNull UserID userID, int energy);
        void onUserSpeakEnd(@NonNull UserID userID);
        void onUserEnter(@NonNull UserID userID);
        void onUserExit(@NonNull UserID userID);
        void onDisconnect();
        void onReConnected();
    }

    @FunctionalInterface
    public interface ForeachCallback {
        void each(Callback callback);
    }

    /**
     * Kept in step by queryOpenId(String): each successful lookup adds the pair to both maps, and
     * nothing here removes entries.
     */
    protected final Map<String, UserID> openIdCache = new ConcurrentHashMap<>();
    protected final Map<UserID, String> guestIdCache = new ConcurrentHashMap<>();

    /**
     * Returns the cached UserID, or asks rtcSyncRequest.transformOpenID and caches the answer; a
     * TapNetException returns null and caches nothing, so the next call retries.
     */
    protected UserID queryOpenId(String openId) {
        UserID userID = openIdCache.get(openId);
        if (userID != null) {
            return userID;
        }
        try {
            userID = rtcSyncRequest.transformOpenID(openId);
        } catch (TapNetException e) {
            return null;
        }
        openIdCache.put(openId, userID);
        guestIdCache.put(userID, openId);
        return userID;
    }

    /**
     * Reverse lookup: only open ids already resolved by queryOpenId(String) are found, any other
     * UserID gives null.
     */
    protected String queryOpenId(UserID userID) {
        return guestIdCache.get(userID);
    }

    /**
     * Copy-on-write, so callbacks may be registered or removed while a delivery loop is iterating.
     */
    protected final List<Callback> callbacks = new CopyOnWriteArrayList<>();


    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Posts the whole loop to the main looper, so listeners run on the main thread after the
     * caller returns and see the list as it is at delivery time.
     */
    protected void foreachCallback(ForeachCallback callback) {
        mainHandler.post(() -> {
            for (Callback it : callbacks) {
                callback.each(it);
            }
        });
    }

    protected RoomID roomId;

    protected TapRTCSyncRequest rtcSyncRequest;

    public TapRTCRoom(RoomID roomId, TapRTCSyncRequest syncRequest) {
        this.roomId = roomId;
        this.rtcSyncRequest = syncRequest;
    }

    public void registerCallback(Callback eventCallback) {
        callbacks.add(eventCallback);
    }

    public void removeCallback(Callback eventCallback) {
        callbacks.remove(eventCallback);
    }

    public abstract boolean isAudioReceiverEnabled();

    public abstract boolean enableAudioReceiver(boolean enable);

    public abstract boolean enableUserAudio(@NonNull UserID userID);

    public abstract boolean disableUserAudio(@NonNull  UserID userID);

    public abstract List<UserID> getUsers();

    public abstract void join(Authority authority) throws TapRTCException;

    public abstract void exit();

    /**
     * Rooms without range audio throw here; GMERTCRoom overrides it.
     */
    public TapRTCRangeAudioCtrl rangeAudioCtrl() {
        throw new RuntimeException("UnImplement!");
    }
}
