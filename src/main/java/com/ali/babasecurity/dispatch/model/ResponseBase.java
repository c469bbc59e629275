/*
 * Base response holding the parsed JSON object, null until assigned.
 */
package com.ali.babasecurity.dispatch.model;

import org.json.JSONObject;

public class ResponseBase {
    
    public JSONObject json;
}
