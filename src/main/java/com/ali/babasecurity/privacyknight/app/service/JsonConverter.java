/*
 * Turns a JSON reply into a StatusResponse that keeps the raw object in its json field, with
 * status fields filled by the inherited applyStatus.
 */
package com.ali.babasecurity.privacyknight.app.service;

import com.ali.babasecurity.dispatch.model.ResponseBase;
import com.ali.babasecurity.dispatch.model.StatusResponse;
import com.ali.babasecurity.dispatch.parse.ResponseParser;

import org.json.JSONObject;

/**
 * Reads the app report's answer: its status and the JSON itself.
 */
final class JsonConverter extends ResponseParser {

    @Override
    public ResponseBase parseResponse(JSONObject json) {
        StatusResponse response = new StatusResponse();
        response.json = json;
        applyStatus(json, response);
        return response;
    }
}
