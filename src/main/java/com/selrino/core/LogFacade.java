/*
 * Routes log calls to an installed error reporter when one is set. Otherwise it filters them
 * through a bit mask of levels and writes them to the Android log, appending the stack trace when
 * a throwable is given.
 */
package com.selrino.core;

import android.util.Log;

import com.selrino.uploader.ErrorReporter;

/**
 * 日志门面类
 */
public final class LogFacade {

    /**
     * When non-null this sink receives every message and does its own filtering, so enabledLevels
     * is bypassed.
     */
    private static volatile ErrorReporter logSink;

    // bit mask of enabled levels (1, 2, 4, 8, 16); all enabled by default
    private static volatile int enabledLevels = 31;

    static final void setLogSink(ErrorReporter sink) {
        logSink = sink;
    }

    public static final int log(int level, String tag, String message) {
        return logWithThrowable(level, tag, message, null);
    }

    public static final int logWithThrowable(int level, String tag, String message,
                                             Throwable throwable) {

        // The prefix is added before routing, so the sink also sees prefixed tags.
        if (tag != null) {
            tag = "<arup>" + tag;
        }

        final ErrorReporter sink = logSink;
        if (sink != null) {
            return sink.report(level, tag, message, throwable);
        }

        int logLevel = 0;
        // level must be a single bit: 3 passes the mask but matches no case, so it returns 0
        // without logging.
        if ((enabledLevels & level) != 0) {
            switch (level) {
                case 1:
                    logLevel = Log.VERBOSE;
                    break;
                case 2:
                    logLevel = Log.DEBUG;
                    break;
                case 4:
                    logLevel = Log.INFO;
                    break;
                case 8:
                    logLevel = Log.WARN;
                    break;
                case 16:
                    logLevel = Log.ERROR;
                    break;
                default:
                    return 0;
            }
        } else {
            return 0;
        }

        if (throwable != null) {
            // Returns Log.println's result; the trace follows the message after a newline.
            return Log.println(logLevel, tag, message + "\n" + Log
                    .getStackTraceString(throwable));
        }

        return Log.println(logLevel, tag, message);
    }

    public static final boolean isLoggable(int level) {
        final ErrorReporter sink = logSink;
        return sink != null ? sink.isEnabled(level) : (enabledLevels & level) != 0;
    }
}
