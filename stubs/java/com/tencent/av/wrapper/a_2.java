/*
 * Stand-in for the voice engine's Android wrapper: a(Activity) readies the one engine with the
 * app's context, for the native core that drives it.
 */
package com.tencent.av.wrapper;

import android.app.Activity;

import com.tencent.TMG.c_2;

public class a_2 {
    public static void a(Activity activity) {
        c_2.g(activity.getApplicationContext());
    }
}
