package com.taptap.taprtc;

import androidx.annotation.NonNull;

/**
 * Wraps the device id string given to the voice backend.
 */
public class DeviceID {
    private final String deviceIdString;

    public DeviceID(String deviceIdString) {
        this.deviceIdString = deviceIdString;
    }

    @Override
    public @NonNull String toString() {
        return deviceIdString;
    }

    public String value() {
        return deviceIdString;
    }
}
