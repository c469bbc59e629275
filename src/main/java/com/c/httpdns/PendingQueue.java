/*
 * Keeps one process-wide list of pending items, created on first access to the holder class; size
 * reports how many are held, or 0 if the list is absent.
 */
package com.c.httpdns;

import java.util.ArrayList;
import java.util.List;

public final class PendingQueue {
    private List<Object> items = null;

    private PendingQueue() {
        items = new ArrayList<Object>();
    }

    static final class InstanceHolder {
        static PendingQueue instance = new PendingQueue();
    }

    public final int size() {
        return items != null ? items.size() : 0;
    }


    public final void flush() {
        for (Object item : items) {
        }
    }
}
