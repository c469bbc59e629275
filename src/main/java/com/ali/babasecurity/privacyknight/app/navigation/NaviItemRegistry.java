/*
 * Keeps one process-wide list of navigation items, at most one per id, behind static synchronized
 * methods.
 */
package com.ali.babasecurity.privacyknight.app.navigation;

import java.util.ArrayList;
import java.util.List;

public final class NaviItemRegistry {
    private static List<NaviItem> items = new ArrayList<>();

    public static synchronized void updateItem(NaviItem newItem) {
        int id = newItem.id;
        NaviItem oldItem = null;
        for (NaviItem item : items) {
            if(item.id == id) {
                oldItem = item;
                break;
            }
        }

        // The old entry is removed and the new one appended, so an update moves that id to the end
        // of the list.
        items.remove(oldItem);
        items.add(newItem);
    }


    /**
     * Returns the live list, not a copy, so callers see later updates.
     */
    public static synchronized List<NaviItem> getItems() {
        return items;
    }
}
