/*
 * Services the uploader gets from its host: byte reads and writes by path, a cache write keyed by
 * a business key, directory and path lookups, and app, channel and device identity.
 */
package com.selrino.uploader;

import android.content.Context;

public interface StorageAdapter {
    byte[] writeCache(Context context, String bizKey, byte[] payload);
    byte[] readBytes(Context context, String path);
    int writeBytes(Context context, String path, byte[] data);
    String getRootDir();
    String getCacheDir();
    String resolvePath(String path);
    int getVersion();
    String getAppKey();
    String getChannel();
    String getDeviceId();
    boolean isDebug();
}
