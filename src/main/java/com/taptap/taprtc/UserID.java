/*
 * Wraps an open id string as a value usable as a map or set key, equal to any other UserID holding
 * an equal string, null included.
 */
package com.taptap.taprtc;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Objects;

public class UserID {
    private final String openIdString;

    public UserID(String openIdString) {
        this.openIdString = openIdString;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserID userID = (UserID) o;
        return Objects.equals(openIdString, userID.openIdString);
    }

    @Override
    public int hashCode() {
        return Objects.hash(openIdString);
    }

    @Override
    public @NonNull String toString() {
        return openIdString;
    }

    /**
     * Throws code -9 when the string is null or empty; the other methods accept such values.
     */
    public void validate() throws TapRTCException {
        if (TextUtils.isEmpty(openIdString)) {
            throw new TapRTCException(-9, "null open id!");
        }
    }

    public String value() {
        return openIdString;
    }
}
