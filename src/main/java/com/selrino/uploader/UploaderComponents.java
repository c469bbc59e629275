/*
 * Bundles the storage, statistics and error-reporting services passed to UploaderManager.init.
 */
package com.selrino.uploader;

public interface UploaderComponents {
    StorageAdapter getConfig();
    StatsSink getStatsSink();
    ErrorReporter getReporter();
}
