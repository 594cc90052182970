/*
 * Stand-in for the voice engine (GME) context: one engine per process, without sound. It keeps
 * what its setters set and answers 0 for success, else one of the codes below. Entering and
 * leaving a room are told to the delegate given to y() as ENTER_ROOM ("result", "error_info") and
 * EXIT_ROOM events; they queue up and E() hands them out in order, so the caller runs E() at a
 * steady interval. A room token must be the one the voice backend issued for the open id given to
 * l() and for the room entered.
 */
package com.tencent.TMG;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class c_2 {
    /** Not initialised, not in a room, already in a room, or no model loaded. */
    public static final int ERROR_STATE = 1001;
    /** A value out of range, or a file that cannot be read. */
    public static final int ERROR_PARAM = 1002;
    /** A room token not issued for this user and room. */
    public static final int ERROR_AUTH = 1003;

    public enum b_2 {
        ITMG_MAIN_EVENT_TYPE_ENTER_ROOM,
        ITMG_MAIN_EVENT_TYPE_EXIT_ROOM,
        ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT,
        ITMG_MAIN_EVNET_TYPE_USER_UPDATE,
        ITMG_MAIN_EVENT_TYPE_RECONNECT_SUCCESS
    }

    public enum c_3 {
        ITMG_RANGE_AUDIO_MODE_TEAM,
        ITMG_RANGE_AUDIO_MODE_WORLD
    }

    /** Receives the engine's events. */
    public interface Delegate {
        void OnEvent(b_2 event, Intent intent);
    }

    private static c_2 instance;

    /** Queued events; each Intent's action is its event's name. */
    private final ConcurrentLinkedQueue<Intent> events = new ConcurrentLinkedQueue<>();
    private final Audio audio = new Audio();
    private final Range range = new Range();
    private volatile Delegate delegate;
    private String appId;
    private String openId;
    private String roomId;
    private boolean paused;
    private c_3 rangeMode = c_3.ITMG_RANGE_AUDIO_MODE_TEAM;
    private int team;

    public static synchronized c_2 g(Context context) {
        if (instance == null) {
            instance = new c_2();
        }
        return instance;
    }

    public void y(Delegate delegate) {
        this.delegate = delegate;
    }

    /** Hands the queued events to the delegate, in order; without a delegate they are dropped. */
    public void E() {
        Intent event;
        while ((event = events.poll()) != null) {
            Delegate to = delegate;
            if (to != null) {
                to.OnEvent(b_2.valueOf(event.getAction()), event);
            }
        }
    }

    /** (Re)initialises the engine for an app and a user; any room is left without an event. */
    public synchronized int l(String appId, String openId) {
        if (appId == null || appId.isEmpty() || openId == null || openId.isEmpty()) {
            return ERROR_PARAM;
        }
        this.appId = appId;
        this.openId = openId;
        roomId = null;
        return 0;
    }

    public synchronized int n() {
        return setPaused(true);
    }

    public synchronized int p() {
        return setPaused(false);
    }

    private int setPaused(boolean paused) {
        if (openId == null) {
            return ERROR_STATE;
        }
        this.paused = paused;
        return 0;
    }

    /** Enters a room; the outcome comes as an ENTER_ROOM event. */
    public synchronized int b(String roomId, int type, byte[] token) {
        if (openId == null || this.roomId != null) {
            return ERROR_STATE;
        }
        int result = ERROR_AUTH;
        String error = "token is not for this user and room";
        try {
            JSONObject fields = new JSONObject(new String(token, StandardCharsets.UTF_8));
            if (openId.equals(fields.optString("open_id")) && roomId.equals(fields.optString("room_id"))) {
                result = 0;
                error = null;
                this.roomId = roomId;
            }
        } catch (JSONException e) {
            error = "unreadable token";
        }
        events.add(new Intent(b_2.ITMG_MAIN_EVENT_TYPE_ENTER_ROOM.name())
                .putExtra("result", result).putExtra("error_info", error));
        return 0;
    }

    /** Leaves the room; told as an EXIT_ROOM event. */
    public synchronized int c() {
        if (roomId == null) {
            return ERROR_STATE;
        }
        roomId = null;
        events.add(new Intent(b_2.ITMG_MAIN_EVENT_TYPE_EXIT_ROOM.name()));
        return 0;
    }

    public synchronized int u(c_3 mode) {
        rangeMode = mode;
        return 0;
    }

    public synchronized int v(int team) {
        this.team = team;
        return 0;
    }

    public Audio e() {
        return audio;
    }

    public Range i() {
        return range;
    }

    /** Audio settings; volumes on the engine's 0-200 scale. */
    public static class Audio {
        private final Set<String> blocked = ConcurrentHashMap.newKeySet();
        private volatile boolean play = true;
        private volatile boolean mic;
        private volatile boolean speaker;
        private volatile boolean loopback;
        private volatile boolean receiver = true;
        private volatile boolean spatializer;
        private volatile boolean occlusion;
        private volatile int micVolume = 100;
        private volatile int speakerVolume = 100;
        private volatile String model;

        public int e(boolean enable) {
            play = enable;
            return 0;
        }

        public int i(boolean enable) {
            mic = enable;
            return 0;
        }

        public int k(boolean enable) {
            speaker = enable;
            return 0;
        }

        public int h(boolean enable) {
            loopback = enable;
            return 0;
        }

        public int n() {
            return micVolume;
        }

        public int s() {
            return speakerVolume;
        }

        public boolean w() {
            return play;
        }

        public int m() {
            return mic ? 1 : 0;
        }

        public int r() {
            return speaker ? 1 : 0;
        }

        public int D(int volume) {
            micVolume = volume;
            return 0;
        }

        public int E(int volume) {
            speakerVolume = volume;
            return 0;
        }

        public boolean x() {
            return receiver;
        }

        public int f(boolean enable) {
            receiver = enable;
            return 0;
        }

        /** Hears a user again. */
        public int A(String openId) {
            blocked.remove(openId);
            return 0;
        }

        /** Stops hearing a user. */
        public int a(String openId) {
            blocked.add(openId);
            return 0;
        }

        /** A user's voice energy: this engine carries no sound, so always 0. */
        public int o(String openId) {
            return 0;
        }

        /** Loads the spatializer model file. */
        public int u(String path) {
            if (!new File(path).canRead()) {
                return ERROR_PARAM;
            }
            model = path;
            return 0;
        }

        public int j(boolean enable, boolean occlusion) {
            if (enable && model == null) {
                return ERROR_STATE;
            }
            spatializer = enable;
            this.occlusion = occlusion;
            return 0;
        }

        public boolean z() {
            return spatializer;
        }
    }

    /** Range-audio settings: own position and axes, and the range voices are heard within. */
    public static class Range {
        private final float[][] place = new float[4][];
        private volatile int receiveRange;

        public synchronized int r(float[] position, float[] forward, float[] right, float[] up) {
            float[][] given = {position, forward, right, up};
            for (float[] vector : given) {
                if (vector == null || vector.length != 3) {
                    return ERROR_PARAM;
                }
            }
            for (int i = 0; i < given.length; i++) {
                place[i] = given[i].clone();
            }
            return 0;
        }

        public int q(int range) {
            if (range < 0) {
                return ERROR_PARAM;
            }
            receiveRange = range;
            return 0;
        }
    }
}
