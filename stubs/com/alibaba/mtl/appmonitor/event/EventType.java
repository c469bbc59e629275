package com.alibaba.mtl.appmonitor.event;

/**
 * Stand-in for AppMonitor's event types; the sampling config has one object per type name.
 */
public enum EventType {
    ALARM, COUNTER, OFFLINE_COUNTER, STAT
}
