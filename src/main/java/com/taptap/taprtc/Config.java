package com.taptap.taprtc;

/**
 * Settings of the voice-room engine, read by TapRTCEngine.init and by the rooms.
 */
public class Config {
    /**
     * Audio quality of the rooms joined.
     */
    public enum Profile {
        LOW,
        STANDARD,
        HIGH
    }

    public String appId;
    public String appKey;
    public UserID userId;
    public DeviceID deviceId;
    public Profile profile = Profile.STANDARD;
    /**
     * Address of the voice backend, e.g. http://127.0.0.1:8080
     */
    public String hostUrl;
}
