package com.taptap.taprtc;

/**
 * Range audio of a room: who is heard (the team, or everyone within range) and from where.
 */
public interface TapRTCRangeAudioCtrl {
    enum RangeAudioMode {
        TEAM,
        WORLD
    }

    /**
     * A point or a direction in the room's space.
     */
    class Position {
        private final float x;
        private final float y;
        private final float z;

        public Position(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public float[] toArray() {
            return new float[]{x, y, z};
        }
    }

    /**
     * Which way one faces: the forward, right and up axes.
     */
    class Forward {
        public final Position axisForward;
        public final Position axisRight;
        public final Position axisUp;

        public Forward(Position axisForward, Position axisRight, Position axisUp) {
            this.axisForward = axisForward;
            this.axisRight = axisRight;
            this.axisUp = axisUp;
        }
    }

    boolean setRangeAudioMode(RangeAudioMode mode);

    RangeAudioMode getRangeAudioMode();

    boolean setRangeAudioTeam(TeamID team);

    TeamID getRangeAudioTeam();

    boolean updateSelfPosition(Position position, Forward direction);

    boolean updateAudioReceiverRange(int range);

    boolean enableSpatializer(boolean enable, boolean occlusion);

    boolean isEnableSpatializer();
}
