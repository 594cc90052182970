/*
 * Wraps a room id string, returned unchanged by toString and value; validate accepts every value
 * and throws nothing.
 */
package com.taptap.taprtc;

import androidx.annotation.NonNull;

public class RoomID {
    private final String roomIdString;

    public RoomID(String roomIdString) {
        this.roomIdString = roomIdString;
    }

    @Override
    public @NonNull String toString() {
        return roomIdString;
    }

    public void validate() {}


    public String value() {
        return roomIdString;
    }
}
