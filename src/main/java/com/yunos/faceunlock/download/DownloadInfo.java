/*
 * Holds one download thread's share of a url: the inclusive byte range startPos to endPos, and
 * completeSize, the bytes already written from startPos. Downloader builds these for a new
 * download and reads them back to resume one.
 */
package com.yunos.faceunlock.download;

public final class DownloadInfo {
    int threadId;
    int startPos;
    int endPos;
    int completeSize;
    String url;

    public DownloadInfo() {
    }

    public DownloadInfo(int threadId, int startPos, int endPos,
            int compeleteSize, String url) {
        this.threadId = threadId;
        this.startPos = startPos;
        this.endPos = endPos;
        this.completeSize = compeleteSize;
        this.url = url;
    }

    @Override
    public final String toString() {
        return "DownloadInfo [threadId=" + threadId + ", startPos=" + startPos
                + ", endPos=" + endPos + ", compeleteSize=" + completeSize + "]";
    }
}
