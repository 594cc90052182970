/*
 * Stand-in for the maker's common library com.tds.common.notch.NotchTools: reads the height of the
 * display cutout (notch) of a window from the platform (API 28+), 0 when there is none.
 */
package com.tds.common.notch;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowInsets;

public class NotchTools {

    private static final NotchTools FULL_SCREEN_TOOLS = new NotchTools();

    public static NotchTools getFullScreenTools() {
        return FULL_SCREEN_TOOLS;
    }

    public int getNotchHeight(Window window) {
        if (Build.VERSION.SDK_INT >= 28) {
            WindowInsets insets = window.getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout != null) {
                return cutout.getSafeInsetTop();
            }
        }
        return 0;
    }
}
