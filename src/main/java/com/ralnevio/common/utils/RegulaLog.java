/*
 * Static switch around Android debug and error logging under one fixed tag; the flag is false by
 * default, so nothing is written until a caller sets it.
 */
package com.ralnevio.common.utils;

import android.util.Log;

/**
 * Log of the SDK; writes only while isEnableLog is set.
 */
public class RegulaLog {
    private static final String TAG = "DocumentReader";
    public static boolean isEnableLog;

    public static void d(String msg) {
        if (isEnableLog) Log.d(TAG, msg);
    }

    public static void d(Throwable e) {
        if (isEnableLog) Log.d(TAG, e.getMessage(), e);
    }

    public static void e(String msg) {
        if (isEnableLog) Log.e(TAG, msg);
    }

    public static void e(Throwable e) {
        if (isEnableLog) Log.e(TAG, e.getMessage(), e);
    }
}
