/*
 * Writes error messages and their throwables to the Android log under one fixed tag.
 */
package com.alibaba.motu.crashreporter.log;

import android.util.Log;

public final class CrashLog {
    public static void logError(String message, Throwable th) {
        Log.e("MotuCrashReporter", message, th);
    }
}
