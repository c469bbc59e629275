package com.yunos.faceunlock.util;

import com.yunos.faceunlock.upload.FaceUploader;

/**
 * Uploads one face sample off the main thread; fileId holds the server's answer once run ends.
 */
public final class FaceUploadTask extends Thread {
    private final String channel;
    private final String uuid;
    private final String path;
    public volatile String fileId;

    public FaceUploadTask(String channel, String uuid, String path) {
        this.channel = channel;
        this.uuid = uuid;
        this.path = path;
    }

    @Override
    public void run() {
        fileId = FaceUploader.getInstance().upload(channel, uuid, path);
    }
}
