package com.alibaba.motu.crashreporter.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One crash or ANR: its type ("java" or "anr"), time, process, thread, message and stack text.
 * toString() is the text a record is stored as.
 */
public final class CrashRecord {
    public String type;
    public long time;
    public String processName;
    public String threadName;
    public String message;
    public String stack;

    public CrashRecord(String type, String threadName, String message, String stack) {
        this.type = type;
        this.time = System.currentTimeMillis();
        this.threadName = threadName;
        this.message = message;
        this.stack = stack;
    }

    @Override
    public String toString() {
        return "type: " + type + "\ntime: "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time))
                + "\nprocess: " + processName + "\nthread: " + threadName + "\nmessage: " + message
                + "\n" + stack;
    }
}
