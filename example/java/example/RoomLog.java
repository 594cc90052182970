/*
 * Turns every room callback into one text line, made of the method name followed by its arguments,
 * and adds it to the queue given at construction. A test can then wait for and print events raised
 * on other threads. Whether this is thread-safe depends on the queue passed in; the example passes
 * a LinkedBlockingQueue.
 */
package example;

import com.taptap.taprtc.TapRTCRoom;
import com.taptap.taprtc.UserID;

import java.util.Queue;

/** A room callback that puts each call it gets, as a line, into a queue. */
class RoomLog implements TapRTCRoom.Callback {
    private final Queue<String> lines;

    RoomLog(Queue<String> lines) {
        this.lines = lines;
    }

    @Override
    public void onEnterSuccess() {
        lines.add("onEnterSuccess");
    }

    @Override
    public void onEnterFailure(String errorMsg) {
        lines.add("onEnterFailure " + errorMsg);
    }

    @Override
    public void onExit() {
        lines.add("onExit");
    }

    @Override
    public void onUserSpeakStart(UserID userID, int energy) {
        lines.add("onUserSpeakStart " + userID + " " + energy);
    }

    @Override
    public void onUserSpeakEnd(UserID userID) {
        lines.add("onUserSpeakEnd " + userID);
    }

    @Override
    public void onUserEnter(UserID userID) {
        lines.add("onUserEnter " + userID);
    }

    @Override
    public void onUserExit(UserID userID) {
        lines.add("onUserExit " + userID);
    }

    @Override
    public void onDisconnect() {
        lines.add("onDisconnect");
    }

    @Override
    public void onReConnected() {
        lines.add("onReConnected");
    }
}
