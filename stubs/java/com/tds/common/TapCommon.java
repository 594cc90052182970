/*
 * Stand-in for the maker's common library entry point com.tds.common.TapCommon: keeps the TapConfig
 * the host sets, for the SDK parts that read it.
 */
package com.tds.common;

import com.tds.common.entities.TapConfig;

public class TapCommon {

    private static volatile TapConfig tapConfig;

    /** Called by the host before the SDK makes requests. */
    public static void setTapConfig(TapConfig config) {
        tapConfig = config;
    }

    public static TapConfig getTapConfig() {
        return tapConfig;
    }
}
