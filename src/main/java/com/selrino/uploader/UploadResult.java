/*
 * Holds an upload's outcome as a code, a message and a request id.
 */
package com.selrino.uploader;

public abstract class UploadResult {
    public String code;
    public String message;
    public String requestId;
}
