/*
 * Status of one encrypt or decrypt call; the failure paths shown build a fresh result, leaving
 * destPath and header null.
 */
package com.ali.babasecurity.privacyknight.manager.media.encrypt;

/**
 * 加密结果
 */

public final class EncryptResult {
    public ResultCode resultCode = ResultCode.UNKNOWN;
    public String destPath;
    public EncryptHeader header;

    public EncryptResult(ResultCode resultCode) {
        this.resultCode = resultCode;
    }
}
