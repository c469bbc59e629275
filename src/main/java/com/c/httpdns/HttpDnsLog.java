package com.c.httpdns;

import android.util.Log;

/**
 * 日志辅助类
 */
public final class HttpDnsLog {

    /**
     * 是否开启调试信息标志
     */
    private static boolean debugEnabled = false;

    /**
     * 开启/关闭调试信息
     */
    public static void setDebugEnabled(boolean enabled) {
        HttpDnsLog.debugEnabled = enabled;
    }

    /**
     * 输出调试信息
     *
     * @param tag    日志标签
     * @param logMsg 日志信息
     */
    public static void logDebug(String tag, String logMsg) {
        // Both levels stay silent unless debug is enabled, and null messages are dropped. Each
        // line is prefixed with the current thread id.
        if (debugEnabled && logMsg != null) {
            Log.d(tag, Thread.currentThread().getId() + " - " + logMsg);
        }
    }

    /**
     * 输出异常信息
     *
     * @param tag    日志标签
     * @param logMsg 日志信息
     */
    public static void logError(String tag, String logMsg) {
        if (debugEnabled && logMsg != null) {
            Log.e(tag, Thread.currentThread().getId() + " - " + logMsg);
        }
    }
}
