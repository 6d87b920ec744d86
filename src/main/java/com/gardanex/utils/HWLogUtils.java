package com.gardanex.utils;

import android.util.Log;

/**
 * Stand-in: logging of the face SDK (only what its callers use).
 */
public class HWLogUtils {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
