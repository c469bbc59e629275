/*
 * JSON-to-response helpers: applyStatus copies the status field onto a response, while
 * parseResponse is an overridable hook that returns null here.
 */
package com.ali.babasecurity.dispatch.parse;

import com.ali.babasecurity.dispatch.model.ResponseBase;
import com.ali.babasecurity.dispatch.model.StatusResponse;

import org.json.JSONObject;

public class ResponseParser {
    /**
     * optInt gives 0 when "status" is absent or can't be read as a number, the same as the field's
     * default.
     */
    public static void applyStatus(JSONObject json, StatusResponse response) {
        response.status = json.optInt("status");
    }

    public ResponseBase parseResponse(JSONObject json) {
        return null;
    }
}
