/*
 * Static entry points that forward each analytics call to the tracker currently held in
 * StatisticsHolder, and drop the call quietly when none is set.
 */
package com.ali.babasecurity.analytics;

import java.util.Map;

public final class StatisticsFacade {
    public static final void trackEvent(String eventName, Map<String, String> propties) {
        // Reads the volatile field once into a local, so the null check and the call use the same
        // instance even if another thread swaps or clears it meanwhile.
        StatisticsApi tracker = StatisticsHolder.tracker;
        if (tracker != null) {
            tracker.onEvent(eventName, propties);
        }
    }

    public static final void trackEvent(String eventName) {
        StatisticsApi tracker = StatisticsHolder.tracker;
        if (tracker != null) {
            // Null params means the event is sent with no properties.
            tracker.onEvent(eventName, null);
        }
    }

    public static final void trackResume(String pageName) {
        StatisticsApi tracker = StatisticsHolder.tracker;
        if (tracker != null) {
            tracker.onResume(pageName);
        }
    }

    public static final void trackPause(String pageName) {
        StatisticsApi tracker = StatisticsHolder.tracker;
        if (tracker != null) {
            tracker.onPause(pageName);
        }
    }
}
