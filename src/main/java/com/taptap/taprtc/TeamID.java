/*
 * Wraps an int team id; toString gives its decimal text, for example 7 gives "7".
 */
package com.taptap.taprtc;

import androidx.annotation.NonNull;

public class TeamID {
    private final int teamIdInt;

    public TeamID(int teamIdInt) {
        this.teamIdInt = teamIdInt;
    }


    @Override
    public @NonNull String toString() {
        return "" + teamIdInt;
    }

    public int value() {
        return teamIdInt;
    }
}
