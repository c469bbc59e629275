/*
 * String helpers: a five-character random alphanumeric string, and a String.format wrapper that
 * falls back to the raw format string.
 */
package com.ali.babasecurity.privacyknight.util;

import com.ali.babasecurity.analytics.StatisticsFacade;

import java.util.HashMap;
import java.util.Random;

public final class StringUtils {

    /**生成随机字符串*/
    public static String randomString() {
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 5; i++) {
            String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            // The index ranges over the 62 letters and digits, so each of the 5 characters is one
            // of them.
            int number = random.nextInt(alphabet.length());
            sb.append(alphabet.charAt(number));
        }
        return sb.toString();
    }

    public static String formatSafely(String format, Object... args) {
        try {
            // On a bad pattern or mismatched arguments, the error is printed and reported as an
            // err_string_format event, and the unformatted format string is returned.
            return String.format(format, args);
        } catch (Exception e) {
            e.printStackTrace();
            HashMap<String, String> kvs = new HashMap<String, String>(1);
            kvs.put("description", format);
            StatisticsFacade.trackEvent("err_string_format", kvs);
            return format;
        }
    }

}
