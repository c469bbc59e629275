/*
 * Status response that also carries the raw OkHttp body, null until assigned.
 */
package com.ali.babasecurity.dispatch.model;

import okhttp3.ResponseBody;

public final class DetailedResponse extends StatusResponse {
    
    public ResponseBody detail = null;
}
