/*
 * Keeps MIME fields in insertion order in a list, plus a map from lower-cased field name to that
 * name's fields, for case-insensitive lookup. Iteration follows the list order and cannot change
 * it.
 */
package org.syvevex;

import org.apache.http.entity.mime.MinimalField;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class HeaderList implements Iterable<MinimalField> {
    final List<MinimalField> items 	= new LinkedList<MinimalField>();
    final Map<String, List<MinimalField>> index	= new HashMap<String, List<MinimalField>>();

    public final MinimalField getFirstHeader(String name) {
        // Locale.US makes lower-casing independent of the device locale. For example, "TITLE" maps
        // to "title" even under a Turkish default locale.
        String key = name.toLowerCase(Locale.US);
        List<MinimalField> values = index.get(key);
        // A missing or empty list gives null. Otherwise the earliest field stored under that name
        // is returned.
        return (values == null || values.isEmpty()) ? null : values.get(0);
    }

    public final Iterator<MinimalField> iterator() {
        return Collections.unmodifiableList(items).iterator();
    }

    public final String toString() {
        return items.toString();
    }
}
