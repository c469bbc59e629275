/*
 * Holds the outcome of a browser scan: one DomainGroup per browser package with its history items
 * or search terms, the same items bucketed by type, and icon bytes keyed by host. allItems and
 * allSearches flatten the groups in list order and skip any group whose list is still null.
 */
package com.ali.babasecurity.privacyknight.privacycleaner.scanner.result;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class BrowserResult extends ScanResult {
    /**
     * Keyed by BrowserItem.type; the key 999 holds items no DNS record matched.
     */
    public Map<Integer, List<BrowserItem>> itemsByType = new HashMap();
    public List<DomainGroup> groups = new ArrayList(2);
    /**
     * Raw icon bytes per host; the scanner stores only the first icon it sees for a host.
     */
    public Map<String, byte[]> icons = new HashMap();

    public final List<BrowserItem> allItems() {
        List<BrowserItem> items = new ArrayList<>();
        Iterator<DomainGroup> iterator = this.groups.iterator();

        while(iterator.hasNext()) {
            DomainGroup group = iterator.next();
            if(group.items != null) {
                // Inserting at items.size() appends, so items keep group order; otherItems lists
                // are not included.
                items.addAll(items.size(), group.items);
            }
        }

        return items;
    }

    public final byte[] getIcon(String host) {
        // A null or empty host gives null without a map lookup.
        return TextUtils.isEmpty(host)?null:(byte[])this.icons.get(host);
    }

    public final List<String> allSearches() {
        List<String> searches = new ArrayList<>();
        Iterator<DomainGroup> iterator = this.groups.iterator();

        while(iterator.hasNext()) {
            DomainGroup group = iterator.next();
            if(group.searches != null) {
                searches.addAll(group.searches);
            }
        }

        return searches;
    }

    public static final class DomainGroup {
        public String domain = "";
        /**
         * Set to true once the browser's history was read, even when it held no rows.
         */
        public boolean cleared = false;
        public List<BrowserResult.BrowserItem> items = null;
        public List<BrowserResult.BrowserItem> otherItems = null;
        public List<String> searches = null;

        public DomainGroup() {
        }
    }

    public static final class BrowserItem {
        public String domain = "";
        public String url = "";
        public String title = "";
        public String host = "";
        public boolean checked = true;
        /**
         * 999 is the same value used for items left uncategorized after DNS matching.
         */
        public int type = 999;

        public BrowserItem() {
        }
    }
}
