/*
 * Copies the fields of the version check reply into a ReleaseInfo. Absent keys default to 0, an
 * empty string or false, and the reply must not be null.
 */
package com.ali.babasecurity.privacyknight.net.parser;

import com.ali.babasecurity.dispatch.model.ResponseBase;
import com.ali.babasecurity.dispatch.parse.ResponseParser;
import com.ali.babasecurity.privacyknight.net.model.ReleaseInfo;

import org.json.JSONObject;

public final class AppVersionParser extends ResponseParser {
    public AppVersionParser() {

    }

    @Override
    public final ResponseBase parseResponse(JSONObject response) {
        ReleaseInfo info = new ReleaseInfo();

        info.gmtCreate = response.optLong("gmt_create");
        info.gmtModified = response.optLong("gmt_modified");
        info.version = response.optString("version");
        info.isForce = response.optBoolean("isforce");
        info.id = response.optInt("id");
        // tag and note are read as booleans, so any value other than a boolean or the text true or
        // false becomes false.
        info.tag = response.optBoolean("tag");
        info.note = response.optBoolean("note");

        return info;
    }
}
