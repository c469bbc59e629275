/*
 * Receives an upload's local and remote paths, or its error details.
 */
package com.taobao.tao.log.upload;

public interface UploadCallback {
    public void onResult(String localPath,String remotePath);
    public void onError(String errorType,String errorCode,String errorMsg);
}
