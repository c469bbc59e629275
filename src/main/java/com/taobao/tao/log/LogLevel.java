package com.taobao.tao.log;

/**
 * A smaller priority means a more severe level.
 */
public enum LogLevel {

    /**
     * Verbose log level
     */
    V("V", 5),
    /**
     * Debug log level
     */
    D("D", 4),
    /**
     * Info log level
     */
    I("I", 3),
    /**
     * Warn log level
     */
    W("W", 2),
    /**
     * Error log level
     */
    E("E", 1),
    /**
     * Priority 0, below E, so the memory limit never drops it.
     */
    L("L", 0);

    /**
     * Log level string
     */
    public String label;

    /**
     * Log level priority
     */
    int priority;

    LogLevel(String label, int priority) {
        this.label = label;
        this.priority = priority;
    }
}
