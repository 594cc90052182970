package com.taptap.taprtc;

/**
 * The engine's audio: mic, speaker, playback and loopback; volumes on a 0-100 scale.
 */
public interface TapRTCAudioDevice {
    boolean enableAudioPlay(boolean enable);

    boolean enableMic(boolean enable);

    boolean enableSpeaker(boolean enable);

    boolean enableLoopback(boolean enable);

    int getMicVolume();

    int getSpeakerVolume();

    boolean isAudioPlayEnabled();

    boolean isMicEnable();

    boolean isSpeakerEnabled();

    boolean isLoopbackEnabled();

    void setMicVolume(int volume);

    boolean setSpeakerVolume(int volume);
}
