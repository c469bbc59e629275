package com.alibaba.motu.crashreporter.model;

/**
 * The extra information a crash report can carry: the system, events and radio log buffers.
 */
public enum InfoKey {
    SYS_LOG, EVENTS_LOG, RADIO_LOG
}
