/*
 * Logging backend contract with five levels; errorWithThrowable is the error variant that also
 * takes a Throwable.
 */
package com.ali.babasecurity.log;

public interface Logger {
    void debug(String tag, String msg);

    void errorWithThrowable(String tag, String msg, Throwable e);

    void info(String tag, String msg);

    void warn(String tag, String msg);

    void error(String tag, String msg);
}
