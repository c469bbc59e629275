package com.alibaba.motu.crashreporter.handler.log;

import android.util.Log;

/**
 * Stand-in for Motu's SDK usage logger: the event goes to the log.
 */
public class SdkLogger {
    public static void log(String module, int eventId, Object args) {
        Log.i("MotuCrashReporter", module + " event " + eventId + " " + args);
    }
}
