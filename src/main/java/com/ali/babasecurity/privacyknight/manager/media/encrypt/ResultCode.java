/*
 * Status of an encryption operation; code is the integer EncryptManager reports to analytics on
 * failure.
 */
package com.ali.babasecurity.privacyknight.manager.media.encrypt;

/**
 * 加密结果返回状态码.
 */

public enum ResultCode {
    OK(0),
    ERR_EXCEPTION(1),
    ERR_BAD_HEADER_LENGTH(2),
    ERR_INVALID_IDENTIFY_STRING(3),
    ERR_MD5_INCONSISTENT(4),
    ERR_CREATE_PARENT_DIR_FAILED(5),
    UNKNOWN(-1);

    public int code;

    ResultCode(int code) {
        this.code = code;
    }
}
