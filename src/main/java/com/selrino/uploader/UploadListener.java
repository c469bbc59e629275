package com.selrino.uploader;

/**
 * Callbacks given to uploadWithListener for one upload, as the log uploader reads them:
 * onProgress reports the finished upload with the remote url in info, onFinish a failure, and
 * onStart a cancelled upload.
 */
public interface UploadListener {
    void onStart();
    void onFinish(UploadResult result);
    void onProgress(UploadRequest request, RequestInfo info);
}
