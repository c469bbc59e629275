/*
 * Turns a byte count into a whole number with a binary unit, truncating: 1536 gives "1KB" and
 * 1048575 gives "1023KB". From 1024 TB up it returns ">1024TB", and negatives print as bytes.
 */
package com.ali.babasecurity.privacyknight.util;

public final class FileSizeFormatter {

    public static String formatFileSize(long size) {
        if (size < 1024L) {
            return String.format("%d", size) + "B";
        }
        if (size < 1048576L) {
            return String.format("%d", size / 1024L) + "KB";
        }
        if (size < 1073741824L) {
            return String.format("%d", size / 1048576L) + "MB";
        }

        if (size < 1099511627776L) {
            return String.format("%d", size / 1073741824L) + "GB";
        }

        if (size < 1125899906842624L) {
            return String.format("%d", size / 1099511627776L) + "TB";
        }

        return ">" + String.format("%d", 1024) + "TB";
    }
}
