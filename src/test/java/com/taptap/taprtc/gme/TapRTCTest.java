/*
 * Runs the voice engine against a local voice server under Robolectric. Each test re-initialises
 * the shared engine with a fresh Config. It pushes voice-engine events through
 * TMGCallbackDispatcher and checks what the registered callback logged. Callbacks are posted to
 * the main looper, so await must run that looper while waiting. tearDown clears the current room,
 * so each test starts without one. NativeBridge tests call the core by numeric command and read
 * its JSON replies.
 */
package com.taptap.taprtc.gme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.taptap.taprtc.Authority;
import com.taptap.taprtc.Config;
import com.taptap.taprtc.DeviceID;
import com.taptap.taprtc.NativeBridge;
import com.taptap.taprtc.RoomID;
import com.taptap.taprtc.TapRTCAudioDevice;
import com.taptap.taprtc.TapRTCEngine;
import com.taptap.taprtc.TapRTCException;
import com.taptap.taprtc.TapRTCRangeAudioCtrl;
import com.taptap.taprtc.TapRTCRangeAudioCtrl.Forward;
import com.taptap.taprtc.TapRTCRangeAudioCtrl.Position;
import com.taptap.taprtc.TapRTCRoom;
import com.taptap.taprtc.TeamID;
import com.taptap.taprtc.UserID;
import com.taptap.taprtc.net.TapNetException;
import com.tencent.TMG.c_2.b_2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.VoiceServer;

@RunWith(RobolectricTestRunner.class)
public class TapRTCTest {
    /**
     * Static, so one server serves every test in the class; setUp starts it on first use.
     */
    private static VoiceServer server;
    /**
     * Copy-on-write, because entries may be added from any thread while the test reads the list.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private GMERTCEngine engine;
    private Config config;

    /** Records each callback, and whether it ran on the main thread. */
    private final TapRTCRoom.Callback callback = new TapRTCRoom.Callback() {
        // Entries from other threads get the "OFF-MAIN " prefix, so exact comparisons of the log
        // fail if a callback left the main looper.
        private void add(String entry) {
            log.add((Looper.myLooper() == Looper.getMainLooper() ? "" : "OFF-MAIN ") + entry);
        }
        public void onEnterSuccess() { add("enter"); }
        public void onEnterFailure(String errorMsg) { add("failure " + errorMsg); }
        public void onExit() { add("exit"); }
        public void onUserSpeakStart(UserID userID, int energy) { add("speak " + userID + " " + energy); }
        public void onUserSpeakEnd(UserID userID) { add("quiet " + userID); }
        public void onUserEnter(UserID userID) { add("in " + userID); }
        public void onUserExit(UserID userID) { add("out " + userID); }
        public void onDisconnect() { add("disconnect"); }
        public void onReConnected() { add("reconnect"); }
    };

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = new VoiceServer();
        }
        config = new Config();
        config.appId = "app";
        config.appKey = "key";
        config.userId = new UserID("alice");
        config.deviceId = new DeviceID("device");
        config.hostUrl = server.url();
        // TapRTCEngine.get() is expected to return the same engine each time, so init runs again
        // on it for every test.
        engine = (GMERTCEngine) TapRTCEngine.get();
        engine.init(RuntimeEnvironment.getApplication(), config);
    }

    @After
    public void tearDown() {
        // Clearing the room lifts the one-room-at-a-time rule for the next test, since a second
        // join while a room is current fails.
        engine.setCurrentRoom(null);
    }

    /** Runs the main looper (and with it the engine's polling) until done, or fails after 5 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // idleFor moves the looper clock on 40 ms and runs due posts, including the engine's
            // polling; the short real sleep gives background threads time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(5);
        }
    }

    /** An engine event, as the voice engine tells it. */
    private static void push(b_2 event, int result, int eventId, String... users) {
        // Builds the extras the dispatcher reads: the result code, the error text "refused", the
        // event id and the list of user ids.
        TMGCallbackDispatcher.getInstance().OnEvent(event, new Intent().putExtra("result", result)
                .putExtra("error_info", "refused").putExtra("event_id", eventId).putExtra("user_list", users));
    }

    /**
     * Acquires the room, registers the shared callback, joins, and waits for "enter". Callers then
     * count log entries starting from 1.
     */
    private GMERTCRoom joined(String roomId) throws Exception {
        GMERTCRoom room = (GMERTCRoom) engine.acquireRoom(new RoomID(roomId));
        room.registerCallback(callback);
        room.join(new Authority("speaker"));
        await(() -> log.contains("enter"));
        return room;
    }

    /**
     * Init is expected to succeed against the server, and to fail with a network cause once the
     * app key is empty.
     */
    @Test
    public void r1InitAgainstBackend() {
        assertTrue(engine.audioDevice() != null);
        assertSame(RuntimeEnvironment.getApplication(), engine.getAndroidContext());
        config.appKey = "";
        TapRTCException e = assertThrows(TapRTCException.class,
                () -> engine.init(RuntimeEnvironment.getApplication(), config));
        assertTrue(e.getCause() instanceof TapNetException);
    }

    /**
     * USER_UPDATE event ids 1, 5, 6 and 2 are expected to log in, speak, quiet and out for bob, in
     * the order asserted below.
     */
    @Test
    public void r2RoomEventsReachCallbacksOnMainThread() throws Exception {
        GMERTCRoom room = joined("r2");
        assertSame(room, engine.getCurrentRoom());
        // The server's id for "bob"; the engine is expected to map it back to UserID "bob".
        String bob = server.idOf("bob");
        push(b_2.ITMG_MAIN_EVNET_TYPE_USER_UPDATE, 0, 1, bob);
        push(b_2.ITMG_MAIN_EVNET_TYPE_USER_UPDATE, 0, 5, bob);
        push(b_2.ITMG_MAIN_EVNET_TYPE_USER_UPDATE, 0, 6, bob);
        // Four entries: enter plus the three pushed events.
        await(() -> log.size() == 4);
        assertEquals(Collections.singletonList(new UserID("bob")), room.getUsers());
        push(b_2.ITMG_MAIN_EVNET_TYPE_USER_UPDATE, 0, 2, bob);
        // A disconnect with result 1 only reports onDisconnect; a disconnect with 10003, in a
        // later test, also leaves the room.
        push(b_2.ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT, 1, 0);
        push(b_2.ITMG_MAIN_EVENT_TYPE_RECONNECT_SUCCESS, 0, 0);
        await(() -> log.size() == 7);
        assertTrue(room.getUsers().isEmpty());
        room.exit();
        await(() -> log.size() == 8);
        assertEquals(Arrays.asList("enter", "in bob", "speak bob 0", "quiet bob", "out bob", "disconnect",
                "reconnect", "exit"), log);
        // After exit, the engine has no current room.
        assertNull(engine.getCurrentRoom());
    }

    @Test
    public void r3UserAudioReceiverAndAudioDevice() throws Exception {
        GMERTCRoom room = joined("r3");
        push(b_2.ITMG_MAIN_EVNET_TYPE_USER_UPDATE, 0, 1, server.idOf("carol"));
        await(() -> log.size() == 2);
        assertTrue(room.disableUserAudio(new UserID("carol")));
        assertTrue(room.enableUserAudio(new UserID("carol")));
        // An id that is not in the room is refused with false.
        assertFalse(room.enableUserAudio(new UserID("nobody")));
        assertTrue(room.enableAudioReceiver(false));
        assertFalse(room.isAudioReceiverEnabled());

        TapRTCAudioDevice device = engine.audioDevice();
        assertTrue(device.enableMic(true) && device.enableSpeaker(true) && device.enableAudioPlay(false));
        assertTrue(device.isMicEnable() && device.isSpeakerEnabled() && !device.isAudioPlayEnabled());
        assertTrue(device.enableLoopback(true) && device.isLoopbackEnabled());
        // setMicVolume returns nothing, so only the read-back below checks it.
        device.setMicVolume(40);
        assertTrue(device.setSpeakerVolume(75));
        assertEquals(40, device.getMicVolume());
        assertEquals(75, device.getSpeakerVolume());
        assertEquals(150, engine.tmgContext.e().s());
    }

    /**
     * A range room's control accepts mode, team, position and receive range, and enabling the
     * spatializer writes its model file. While the spatializer is on, a position update without a
     * Forward throws. After the model is deleted, enabling again with true as the second argument
     * is expected to leave the file absent.
     */
    @Test
    public void r4RangeAudioRoom() throws Exception {
        TapRTCRangeAudioCtrl ctrl = engine.acquireRangeAudioRoom(new RoomID("r4")).rangeAudioCtrl();
        assertTrue(ctrl.setRangeAudioMode(TapRTCRangeAudioCtrl.RangeAudioMode.WORLD));
        assertEquals(TapRTCRangeAudioCtrl.RangeAudioMode.WORLD, ctrl.getRangeAudioMode());
        assertTrue(ctrl.setRangeAudioTeam(new TeamID(7)));
        assertEquals(7, ctrl.getRangeAudioTeam().value());
        Position here = new Position(1, 2, 3);
        assertTrue(ctrl.updateSelfPosition(here, null));
        assertTrue(ctrl.updateAudioReceiverRange(50));

        Application app = RuntimeEnvironment.getApplication();
        File model = new File(app.getFilesDir(), "taprtc_gme_spatializer_v1.model");
        assertTrue(ctrl.enableSpatializer(true, false));
        assertTrue(model.length() > 0 && ctrl.isEnableSpatializer());
        assertThrows(RuntimeException.class, () -> ctrl.updateSelfPosition(here, null));
        assertTrue(ctrl.updateSelfPosition(here, new Forward(here, here, here)));
        assertTrue(model.delete());
        assertTrue(ctrl.enableSpatializer(true, true));
        assertFalse(model.exists());
    }

    /**
     * After destroy, a join is expected to produce no callback at all. The looper runs 500 ms of
     * clock time, then once more after a real wait, so that any late post would still show.
     */
    @Test
    public void r5PauseResumeDestroy() throws Exception {
        assertTrue(engine.pause());
        assertTrue(engine.resume());
        engine.destroy();
        TapRTCRoom room = engine.acquireRoom(new RoomID("r5"));
        room.registerCallback(callback);
        room.join(new Authority("speaker"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log.isEmpty());
    }

    /**
     * Command 1 initialises the core and returns the server's id for open_id "dave", and command 2
     * maps that id back to "dave". Command 3 returns an authority for room r6 as base64 JSON
     * carrying dave's id. Command 4 with null returns the empty string.
     */
    @Test
    public void r6NativeCoreInvokes() throws Exception {
        JSONObject init = new JSONObject(NativeBridge.invoke(1, new JSONObject().put("host_url", server.url())
                .put("app_id", "app").put("app_key", "key").put("open_id", "dave").put("device_id", "d").toString()));
        assertEquals("app", init.getJSONObject("content").getString("app_id"));
        String daveId = init.getJSONObject("content").getString("open_id");
        assertEquals(server.idOf("dave"), daveId);
        JSONObject user = new JSONObject(NativeBridge.invoke(2, "{\"open_id\":\"" + daveId + "\"}"));
        assertEquals("dave", user.getJSONObject("content").getString("open_id"));
        JSONObject auth = new JSONObject(NativeBridge.invoke(3,
                "{\"open_id\":\"dave\",\"room_id\":\"r6\",\"authority\":\"speaker\"}")).getJSONObject("content");
        assertEquals("r6", auth.getString("room_id"));
        String token = new String(java.util.Base64.getDecoder().decode(auth.getString("authority")), "UTF-8");
        assertEquals(daveId, new JSONObject(token).getString("open_id"));
        assertEquals("", NativeBridge.invoke(4, null));
        // Runs whatever these calls posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Users seen before exit must not carry into the next join. The expected log is enter, in,
     * exit, enter, with no users after the rejoin.
     */
    @Test
    public void rejoinedRoomForgetsUsersOfTheLastVisit() throws Exception {
        GMERTCRoom room = joined("again");
        push(b_2.ITMG_MAIN_EVNET_TYPE_USER_UPDATE, 0, 1, server.idOf("erin"));
        await(() -> log.size() == 2);
        room.exit();
        await(() -> log.contains("exit"));
        room.join(new Authority("speaker"));
        await(() -> log.size() == 4);
        assertTrue(room.getUsers().isEmpty());
    }

    /**
     * Joining a range room through join is expected to throw. A plain room may join, but joining a
     * second room while one is current fails with code -5, and a plain room has no range control.
     */
    @Test
    public void joinRules() throws Exception {
        TapRTCRoom range = engine.acquireRangeAudioRoom(new RoomID("range"));
        assertThrows(TapRTCException.class, () -> range.join(new Authority("speaker")));
        assertNull(engine.getCurrentRoom());
        TapRTCRoom plain = engine.acquireRoom(new RoomID("plain"));
        plain.join(new Authority("speaker"));
        TapRTCException second = assertThrows(TapRTCException.class,
                () -> engine.acquireRoom(new RoomID("other")).join(new Authority("speaker")));
        assertEquals(-5, second.getCode());
        assertThrows(RuntimeException.class, plain::rangeAudioCtrl);
    }

    /**
     * The room is set as current by hand. An enter event with result 1003 is then expected to
     * report failure with "refused" and clear the room. Set again, a disconnect with 10003 is
     * expected to exit and drop the users the room knew.
     */
    @Test
    public void failedEnterAndDisconnect10003LeaveTheRoom() throws Exception {
        GMERTCRoom room = (GMERTCRoom) engine.acquireRoom(new RoomID("events"));
        room.registerCallback(callback);
        engine.setCurrentRoom(room);
        push(b_2.ITMG_MAIN_EVENT_TYPE_ENTER_ROOM, 1003, 0);
        await(() -> log.contains("failure refused"));
        assertNull(engine.getCurrentRoom());
        engine.setCurrentRoom(room);
        push(b_2.ITMG_MAIN_EVNET_TYPE_USER_UPDATE, 0, 1, server.idOf("frank"));
        push(b_2.ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT, 10003, 0);
        await(() -> log.contains("exit"));
        assertNull(engine.getCurrentRoom());
        assertTrue(room.getUsers().isEmpty());
    }

    /**
     * Unparseable JSON, a missing field for command 3, or a null payload for command 2 each give
     * an error reply with code -3. An unknown command gives null.
     */
    @Test
    public void invokeRejectsBadInput() {
        assertTrue(NativeBridge.invoke(1, "{not json").contains("\"code\":-3"));
        assertTrue(NativeBridge.invoke(3, "{\"open_id\":\"dave\"}").contains("\"code\":-3"));
        assertTrue(NativeBridge.invoke(2, null).contains("\"code\":-3"));
        assertNull(NativeBridge.invoke(99, "{}"));
    }
}
