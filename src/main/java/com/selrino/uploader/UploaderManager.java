/*
 * Upload service contract: init it with a context and components, check isReady, then upload a
 * request, with or without a listener, or cancel it.
 */
package com.selrino.uploader;

import android.content.Context;

public interface UploaderManager {
    boolean init(Context context, UploaderComponents components);
    boolean isReady();
    boolean upload(UploadRequest request);
    boolean uploadWithListener(UploadRequest request, UploadListener listener);
    boolean cancel(UploadRequest request);
}
