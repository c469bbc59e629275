package com.alibaba.mtl.log.util;

import android.util.Log;

/**
 * Stand-in for the mtl logger: the values are joined by spaces and logged under the tag.
 */
public class Logger {
    public static void log(String tag, Object... values) {
        StringBuilder sb = new StringBuilder();
        for (Object v : values) {
            if (v instanceof Throwable) {
                sb.append(Log.getStackTraceString((Throwable) v));
            } else {
                sb.append(v).append(' ');
            }
        }
        Log.d(tag == null ? "mtl" : tag, sb.toString());
    }
}
