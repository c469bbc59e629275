/*
 * Reports whether a string is null or has no characters.
 */
package com.selrenix.core.util;

public final class StringUtils {
    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }
}
