/*
 * Renders a SimpleArrayMap as text like "{a=1 | b=2}" in the map's index order, or "{}" when it is
 * empty. A null key or value prints as "null", and the map itself must be non-null.
 */
package com.ali.babasecurity.privacyknight.util;

import android.support.v4.util.SimpleArrayMap;

public final class ArrayMapFormatter {

    public static String formatMap(SimpleArrayMap<String, String> map) {
        if (map.isEmpty()) return "{}";
        // Twenty-eight characters per entry is only a starting capacity; the builder grows past it
        // as needed.
        StringBuilder buffer = new StringBuilder(map.size() * 28);
        buffer.append('{');
        for (int i = 0; i < map.size(); i++) {
            if (i > 0) {
                buffer.append(" | ");
            }
            Object key = map.keyAt(i);
            if (key != map) {
                buffer.append(key);
            } else {
                buffer.append("(this Map)");
            }
            buffer.append('=');
            Object value = map.valueAt(i);
            if (value != map) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }
}
