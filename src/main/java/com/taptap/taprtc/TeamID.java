package com.taptap.taprtc;

import androidx.annotation.h0;

/**
 * Integer team id; toString() gives its decimal form.
 */
public class TeamID {
    private final int teamIdInt;

    public TeamID(int teamIdInt) {
        this.teamIdInt = teamIdInt;
    }


    @Override
    public @h0 String toString() {
        return "" + teamIdInt;
    }

    public int value() {
        return teamIdInt;
    }
}
