/*
 * Room built on tmgContext that joins with a token from rtcSyncRequest, tracks who is in the room,
 * and turns incoming events into calls on the registered callbacks. When created with rangeAudio
 * true it is also its own range-audio controller; otherwise rangeAudioCtrl, setRangeAudioMode,
 * setRangeAudioTeam and the two update methods throw. join makes the room the engine's current
 * room before the native enter call, and the enter, exit and disconnect events set or clear it
 * again, which is how GMERTCEngine routes events here. While any room is current, join refuses.
 */
package com.taptap.taprtc.gme;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.taptap.taprtc.Authority;
import com.taptap.taprtc.Config;
import com.taptap.taprtc.RTCUtils;
import com.taptap.taprtc.RoomID;
import com.taptap.taprtc.TapRTCEngine;
import com.taptap.taprtc.TapRTCException;
import com.taptap.taprtc.TapRTCRangeAudioCtrl;
import com.taptap.taprtc.TapRTCRoom;
import com.taptap.taprtc.TeamID;
import com.taptap.taprtc.UserID;
import com.taptap.taprtc.net.TapNetException;
import com.taptap.taprtc.net.TapRTCSyncRequest;
import com.tencent.TMG.c_2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class GMERTCRoom extends TapRTCRoom implements TMGDispatcherBase, TapRTCRangeAudioCtrl {
    private final Config config;

    /**
     * Filled and emptied only by user-update events; concurrent, so getUsers can copy it while
     * events arrive.
     */
    private final Set<UserID> allUsers = new CopyOnWriteArraySet<>();

    private final c_2 tmgContext;
    /**
     * Defaults to TEAM; join and a successful enter event reapply it, and it changes only when
     * setRangeAudioMode is accepted.
     */
    private TapRTCRangeAudioCtrl.RangeAudioMode rangeAudioMode = TapRTCRangeAudioCtrl.RangeAudioMode.TEAM;
    /**
     * Null until setRangeAudioTeam succeeds; a range-audio room cannot join while it is null.
     */
    private TeamID teamId;
    private final boolean rangeAudio;
    /**
     * Set once the spatializer model file has loaded; later enable calls then skip the copy and
     * load.
     */
    private boolean initedSpatializer = false;

    /**
     * Set true by a successful enter event and false by the exit event.
     */
    private boolean joined;

    protected GMERTCRoom(c_2 tmgContext,TapRTCSyncRequest rtcSyncRequest, Config config,
                         RoomID roomId, boolean rangeAudio) {
        super(roomId, rtcSyncRequest);
        this.config = config;
        this.tmgContext = tmgContext;
        this.rangeAudio = rangeAudio;
    }


    @Override
    public boolean isAudioReceiverEnabled() {
        return tmgContext.e().x();
    }

    @Override
    public boolean enableAudioReceiver(boolean enable) {
        return tmgContext.e().f(enable) == 0;
    }

    @Override
    public boolean enableUserAudio(UserID userID) {
        // Only UserIDs already resolved by queryOpenId(String) have a known open id; any other
        // returns false without a native call.
        final String openId = queryOpenId(userID);
        if (openId == null) return false;
        return tmgContext.e().A(openId) == 0;
    }

    @Override
    public boolean disableUserAudio(UserID userID) {
        final String openId = queryOpenId(userID);
        if (openId == null) return false;
        return tmgContext.e().a(openId) == 0;
    }

    @Override
    public List<UserID> getUsers() {
        // Returns a snapshot copy, so later enter and exit events do not change the returned list.
        return new ArrayList<>(allUsers);
    }

    @Override
    public void join(Authority authority) throws TapRTCException {
        // Any current room, this one included, blocks a second join with code -5.
        if (TapRTCEngine.get().getCurrentRoom() != null) {
            throw new TapRTCException(-5, "You have joined room!");
        }
        TapRTCSyncRequest.JoinRoomResult joinRoomResult;
        try {
            // The token is requested for the configured user, not a per-call one; a network error
            // becomes TapRTCException.
            joinRoomResult = rtcSyncRequest.acquireRoomToken(config.userId, roomId, authority.value());
        } catch (TapNetException e) {
            throw new TapRTCException("Get AccessToken failure!", e);
        }
        // Profile mapping: LOW gives 1, HIGH gives 3, and any other profile keeps 2.
        int profileType = 2;
        switch (config.profile) {
            case LOW:
                profileType = 1;
                break;
            case HIGH:
                profileType = 3;
                break;
            default:
                break;
        }
        // For range audio the stored mode is sent first; a missing team then stops the join before
        // the room becomes current or the enter call is made.
        if (rangeAudio) {
            setRangeAudioMode(rangeAudioMode);
            if (teamId == null) {
                throw new TapRTCException("You must set team_id before enter team room!");
            }
        }
        // The token arrives as Base64 text and is decoded into the raw bytes the enter call takes.
        byte[] rawToken =  Base64.decode(joinRoomResult.token, Base64.DEFAULT);
        ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(this);
        // The room was made current just above so that events raised during this call reach it; a
        // nonzero return undoes that and passes the code to GMEErrorHelper.checkGMEError.
        int ret = tmgContext.b(joinRoomResult.roomId, profileType, rawToken);
        if (ret != 0) {
            ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(null);
            GMEErrorHelper.checkGMEError(ret);
        }

    }

    @Override
    public void exit() {
        // Only asks the context to leave; the user set, current room and onExit are handled when
        // the exit event arrives.
        this.tmgContext.c();
    }

    @Override
    public void OnEvent(c_2.b_2 event, Intent intent) {
        // Each case reports through foreachCallback, so listeners hear these events on the main
        // thread, after this method has returned.
        switch (event) {
            case ITMG_MAIN_EVENT_TYPE_RECONNECT_SUCCESS: {
                foreachCallback(Callback::onReConnected);
                break;
            }
            case ITMG_MAIN_EVNET_TYPE_USER_UPDATE: {
                // event_id picks the change applied to every open id in user_list: 1 enter, 2
                // exit, 5 speak start, 6 speak end; other ids are ignored.
                final int evtId = intent.getIntExtra("event_id", 0);
                final String[] userList = intent.getStringArrayExtra("user_list");
                if (userList == null) return;
                for (String openId : userList) {
                    // Resolved through the open id cache, with a transformOpenID lookup the first
                    // time an open id is seen.
                    final UserID userID = queryOpenId(openId);
                    switch (evtId) {
                        case 6: {
                            foreachCallback(it -> it.onUserSpeakEnd(userID));
                            break;
                        }
                        case 5: {
                            // The energy value is read inside the posted callback, so on the main
                            // thread at delivery time, once per listener.
                            foreachCallback(it -> it.onUserSpeakStart(userID, tmgContext.e().o(openId)));
                            break;
                        }
                        case 1: {
                            allUsers.add(userID);
                            foreachCallback(it -> it.onUserEnter(userID));
                            break;
                        }
                        case 2: {
                            allUsers.remove(userID);
                            foreachCallback(it -> it.onUserExit(userID));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                break;
            }
            case ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT: {
                // Result 10003 is handled like an exit; any other result only reports onDisconnect
                // and keeps the user set and current room.
                final int error = intent.getIntExtra("result", 0);
                if (error == 10003) {
                    roomLeft();
                    break;
                }
                foreachCallback(Callback::onDisconnect);
                break;
            }
            case ITMG_MAIN_EVENT_TYPE_EXIT_ROOM: {
                joined = false;
                roomLeft();
                break;
            }
            case ITMG_MAIN_EVENT_TYPE_ENTER_ROOM: {
                // On success the room becomes current again and, for range audio, its stored mode
                // is reapplied; on failure no room is current.
                final int error = intent.getIntExtra("result", 0);
                if (error == 0) {
                    joined = true;
                    ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(this);
                    if (rangeAudio) {
                        setRangeAudioMode(rangeAudioMode);
                    }
                } else {
                    ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(null);
                }
                // Failure listeners get the intent's error_info text, which is null when the
                // intent lacks that extra.
                foreachCallback(it -> {
                    if (error == 0) {
                        joined = true;
                        it.onEnterSuccess();
                    }
                    else {
                        String errorMsg = intent.getStringExtra("error_info");
                        it.onEnterFailure(errorMsg);
                    }
                });
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * The room is left, by the exit event or by a disconnect reported as an exit: its users are
     * forgotten, no room is current any more, and the callbacks hear onExit.
     */
    private void roomLeft() {
        allUsers.clear();
        ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(null);
        foreachCallback(Callback::onExit);
    }

    @Override
    public TapRTCRangeAudioCtrl rangeAudioCtrl() {
        if (!rangeAudio) {
            throw new RuntimeException("This room did not enable range audio!");
        }
        return this;
    }

    @Override
    public synchronized boolean setRangeAudioMode(RangeAudioMode mode) {
        if (!rangeAudio) {
            throw new RuntimeException("This room did not enable range audio!");
        }
        boolean accepted;
        if (mode == RangeAudioMode.TEAM) {
            accepted = tmgContext.u(c_2.c_3.ITMG_RANGE_AUDIO_MODE_TEAM) == 0;
        } else {
            accepted = tmgContext.u(c_2.c_3.ITMG_RANGE_AUDIO_MODE_WORLD) == 0;
        }
        if (accepted) {
            this.rangeAudioMode = mode;
        }
        return accepted;
    }

    @Override
    public RangeAudioMode getRangeAudioMode() {
        return rangeAudioMode;
    }

    @Override
    public synchronized boolean setRangeAudioTeam(TeamID team) {
        if (!rangeAudio) {
            throw new RuntimeException("This room did not enable range audio!");
        }
        boolean accepted = tmgContext.v(team.value()) == 0;
        if (accepted) {
            this.teamId = team;
        }
        return accepted;
    }

    @Override
    public TeamID getRangeAudioTeam() {
        return teamId;
    }

    @Override
    public boolean updateSelfPosition(Position position, Forward direction) {
        if (!rangeAudio) {
            throw new RuntimeException("This room did not enable range audio!");
        }
        // With the spatializer on, a direction is required; without it, a null direction sends
        // three zero-filled axes.
        if (isEnableSpatializer() && direction == null) {
            throw new RuntimeException("This room enabled spatializer, but forward is null!");
        }
        if (direction == null) {
            return tmgContext.i().r(position.toArray(), new float[3], new float[3], new float[3]) == 0;
        }
        // Otherwise the forward, right and up axes are sent as arrays, in that order.
        return tmgContext.i().r(position.toArray(), direction.axisForward.toArray(), direction.axisRight.toArray(),
                direction.axisUp.toArray()) == 0;
    }

    @Override
    public boolean updateAudioReceiverRange(int range) {
        if (!rangeAudio) {
            throw new RuntimeException("This room did not enable range audio!");
        }
        // Passes the range unchanged and returns true only on a return of 0.
        return tmgContext.i().q(range) == 0;
    }

    @Override
    public synchronized boolean enableSpatializer(boolean enable, boolean occlusion) {
        // The first enable copies the model from assets into the app files once, through a .tmp
        // file renamed into place so a partial copy never has the final name; a copy or rename
        // failure returns false and leaves the spatializer uninitialised.
        if (!initedSpatializer && enable) {
            Context context = TapRTCEngine.get().getAndroidContext();
            File file = new File(context.getFilesDir(), "taprtc_gme_spatializer_v1.model");
            if (!file.exists()) {
                File tempFile = new File(file.getAbsolutePath() + ".tmp");
                try {
                    RTCUtils.copyFileFromAssets(context, "GME_2.8_3d_model.dat", tempFile);
                } catch (IOException e) {
                    return false;
                }
                boolean success = tempFile.renameTo(file);
                if (!success) {
                    return false;
                }
            }
            // A failed load returns false, and the next enable call tries the load again.
            initedSpatializer =  tmgContext.e().u(file.getAbsolutePath()) == 0;
            if(!initedSpatializer) {
                return false;
            }
        }
        // Disabling, or enabling once the model is loaded, goes straight to this toggle with the
        // occlusion flag.
        return tmgContext.e().j(enable, occlusion) == 0;
    }

    @Override
    public boolean isEnableSpatializer() {
        // False until the model has loaded, whatever the context reports.
        return initedSpatializer && tmgContext.e().z();
    }
}
