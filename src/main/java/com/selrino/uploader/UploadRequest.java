/*
 * Describes one file upload: its local path, MIME type and target URL.
 */
package com.selrino.uploader;

public interface UploadRequest {
    String getMimeType();
    String getFilePath();
    String getUploadUrl();
}
