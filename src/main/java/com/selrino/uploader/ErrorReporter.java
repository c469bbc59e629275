/*
 * Takes leveled error reports and says whether a given level is enabled.
 */
package com.selrino.uploader;

public interface ErrorReporter {
    int report(int level, String domain, String message, Throwable th);
    boolean isEnabled(int level);
}
