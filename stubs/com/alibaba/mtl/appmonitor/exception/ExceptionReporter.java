package com.alibaba.mtl.appmonitor.exception;

import android.util.Log;

/**
 * Stand-in for AppMonitor's internal exception reporter: the error goes to the log.
 */
public class ExceptionReporter {
    public static void report(Throwable e) {
        Log.e("AppMonitor", "internal error", e);
    }
}
