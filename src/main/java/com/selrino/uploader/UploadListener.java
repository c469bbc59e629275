package com.selrino.uploader;

/**
 * Callbacks given to uploadWithListener for one upload's start, progress and result.
 */
public interface UploadListener {
    void onStart();
    void onFinish(UploadResult result);
    void onProgress(UploadRequest request, RequestInfo info);
}
