package com.alibaba.motu.crashreporter;

/**
 * Stand-in for Motu's reporter status callback type (named by the in-tree CrashHandler; no
 * member is called).
 */
public interface ReporterCallback {
}
