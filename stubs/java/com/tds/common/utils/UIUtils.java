/*
 * Stand-in for the maker's common library com.tds.common.utils.UIUtils: dp to pixels and the
 * window's size in pixels, from the context's display metrics.
 */
package com.tds.common.utils;

import android.content.Context;

public class UIUtils {

    public static int dp2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getWindowWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getWindowHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
