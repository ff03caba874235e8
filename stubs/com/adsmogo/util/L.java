/*
 * Stand-in for the mediation host's logger: a plain stand-in that writes to the Android log.
 */
package com.adsmogo.util;

import android.util.Log;

public class L {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d_developer(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
