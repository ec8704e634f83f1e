package com.ralnevio.core.utils;

import android.util.Log;

/**
 * Log of the core wrapper; writes only while isEnableLog is set.
 */
public class RegulaLog {
    public static boolean isEnableLog;

    public static void d(String tag, String msg) {
        if (isEnableLog) Log.d(tag, msg);
    }
}
