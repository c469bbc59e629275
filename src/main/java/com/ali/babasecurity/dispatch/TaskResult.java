/*
 * Outcome of one request: a non-null error means failure, otherwise response holds the result.
 */
package com.ali.babasecurity.dispatch;

import com.ali.babasecurity.dispatch.model.ResponseBase;

public abstract class TaskResult {
    protected ErrorInfo error;
    protected ResponseBase response;
    protected RequestTask task;

    public final boolean hasError() {
        return error != null;
    }

    public abstract ResponseBase getResponse();

    /**
     * Codes used by the tasks: 1000 for local failures (client setup, JSON, encoding, post data),
     * 1100 for network and HTTP failures with 1101 or the HTTP status as subCode, and 2200/2201
     * for a reply the server marked as failed.
     */
    public static final class ErrorInfo {
        /**
         * 错误码
         */
        public final int code;
        /**
         * 错误子码
         */
        public final int subCode;
        /**
         * 错误描述
         */
        public final String message;

        public ErrorInfo(int code, int subCode, String message) {
            this.code = code;
            this.subCode = subCode;
            this.message = message;
        }
    }
}
