package com.yunos.faceunlock.download;

/**
 * Bytes of one download: its total size and how many are written.
 */
public final class DownloadProgress {
    public final int fileSize;
    public final int completeSize;
    public final String url;

    public DownloadProgress(int fileSize, int completeSize, String url) {
        this.fileSize = fileSize;
        this.completeSize = completeSize;
        this.url = url;
    }
}
