package com.alibaba.mtl.appmonitor;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for AppMonitor (Alibaba's monitoring SDK, not fetched): counters and success/failure
 * alarms are totalled per "module/point" (COUNTS) and logged.
 */
public class AppMonitor {
    static final ConcurrentHashMap<String, AtomicLong> COUNTS = new ConcurrentHashMap<String, AtomicLong>();

    static void add(String key, long n, String detail) {
        AtomicLong c = COUNTS.get(key);
        if (c == null) {
            COUNTS.putIfAbsent(key, new AtomicLong());
            c = COUNTS.get(key);
        }
        c.addAndGet(n);
        Log.d("AppMonitor", key + " " + detail);
    }

    public static class Counter {
        public static void commit(String module, String monitorPoint, String arg, double value) {
            add(module + "/" + monitorPoint, (long) value, arg);
        }
    }

    public static class Alarm {
        public static void commitSuccess(String module, String monitorPoint, String arg) {
            add(module + "/" + monitorPoint + "/success", 1, arg);
        }

        public static void commitFail(String module, String monitorPoint, String errorCode, String errorMsg) {
            add(module + "/" + monitorPoint + "/fail", 1, errorCode + " " + errorMsg);
        }

        public static void commitFail(String module, String monitorPoint, String arg, String errorCode, String errorMsg) {
            add(module + "/" + monitorPoint + "/fail", 1, arg + " " + errorCode + " " + errorMsg);
        }
    }
}
