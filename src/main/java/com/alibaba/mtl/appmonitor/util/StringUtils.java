package com.alibaba.mtl.appmonitor.util;

/**
 * Blank means null, empty, or whitespace only.
 */
public final class StringUtils {
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }
}
