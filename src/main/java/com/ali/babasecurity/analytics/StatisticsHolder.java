/*
 * Process-wide slot for the active tracker; volatile, so a write on one thread is seen by readers
 * on others.
 */
package com.ali.babasecurity.analytics;

public final class StatisticsHolder {
    public static volatile StatisticsApi tracker;
}
