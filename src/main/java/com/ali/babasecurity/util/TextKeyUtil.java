package com.ali.babasecurity.util;

import android.os.Build;

/**
 * Sort keys for app labels: a label written in Chinese characters sorts by its Latin spelling.
 */
public final class TextKeyUtil {

    private static Object transliterator;

    /** The label holds a Han character. */
    public static boolean needsSortKey(String label) {
        if (label == null) {
            return false;
        }
        for (int i = 0; i < label.length(); ) {
            int cp = label.codePointAt(i);
            if (Character.UnicodeBlock.of(cp) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    /** The label in Latin letters (ICU Han-Latin, API 29+); the label itself where that is missing. */
    public static synchronized String toSortKey(String label) {
        if (label == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return label;
        }
        try {
            if (transliterator == null) {
                transliterator = android.icu.text.Transliterator.getInstance("Han-Latin; Latin-ASCII");
            }
            return ((android.icu.text.Transliterator) transliterator).transliterate(label);
        } catch (Throwable e) {
            return label;
        }
    }
}
