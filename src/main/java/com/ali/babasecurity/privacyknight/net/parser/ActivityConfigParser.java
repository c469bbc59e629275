/*
 * Turns the activity configuration reply into an ActivityConfig with start and end values, an
 * icon, a link and a version code range.
 */
package com.ali.babasecurity.privacyknight.net.parser;

import com.ali.babasecurity.dispatch.model.ResponseBase;
import com.ali.babasecurity.dispatch.parse.ResponseParser;
import com.ali.babasecurity.privacyknight.net.model.ActivityConfig;

import org.json.JSONObject;

public final class ActivityConfigParser extends ResponseParser {

    public ActivityConfigParser() {

    }

    @Override
    public final ResponseBase parseResponse(JSONObject response) {
        return parseActivityConfig(response);
    }

    /**
     * Missing keys give empty strings and 0 through the opt getters. Any exception, including one
     * from a null object, is logged, and null is returned rather than a partial config.
     */
    private static ActivityConfig parseActivityConfig(JSONObject object) {
        ActivityConfig config = null;

        try {
            config = new ActivityConfig();
            config.activityStart = object.optString("activity_start");
            config.activityEnd = object.optString("activity_end");
            config.activityIcon = object.optString("activity_icon");
            config.activityLink = object.optString("activity_link");
            config.maxVersionCode =  object.optInt("max_version_code");
            config.minVersionCode = object.optInt("min_version_code");

        } catch (Exception e) {
            e.printStackTrace();
            config = null;
        }

        return config;
    }
}
