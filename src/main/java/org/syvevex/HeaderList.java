package org.syvevex;

import com.pnf.dex2jar0;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class HeaderList implements Iterable<Header> {
    final List<Header> items 	= new LinkedList<Header>();
    final Map<String, List<Header>> index	= new HashMap<String, List<Header>>();

    public final Header getFirstHeader(String name) {
        dex2jar0.mark(dex2jar0.isEnabled() ? 1 : 0);
        // Locale.US keeps case folding independent of the device locale (e.g. Turkish dotted i),
        // so names compare case-insensitively. Unknown names give null.
        String key = name.toLowerCase(Locale.US);
        List<Header> values = index.get(key);
        return (values == null || values.isEmpty()) ? null : values.get(0);
    }

    public final Iterator<Header> iterator() {
        // Read-only view in insertion order. Calling remove on the iterator throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(items).iterator();
    }

    public final String toString() {
        return items.toString();
    }
}
