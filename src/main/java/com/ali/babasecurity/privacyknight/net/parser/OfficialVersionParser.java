/*
 * Reads four integer version numbers into a VersionInfo: function, help center, privacy policy and
 * terms of service. Each missing or non-numeric key becomes 0, and the reply must not be null.
 */
package com.ali.babasecurity.privacyknight.net.parser;

import com.ali.babasecurity.dispatch.model.ResponseBase;
import com.ali.babasecurity.dispatch.parse.ResponseParser;
import com.ali.babasecurity.privacyknight.net.model.VersionInfo;

import org.json.JSONObject;

public final class OfficialVersionParser extends ResponseParser {
    public OfficialVersionParser() {

    }

    @Override
    public final ResponseBase parseResponse(JSONObject response) {
        VersionInfo info = new VersionInfo();

        info.functionVersion = response.optInt("function_version");
        info.helpCenterVersion = response.optInt("help_center_version");
        info.privacyPolicyVersion = response.optInt("privacy_policy_version");
        info.termsServiceVersion = response.optInt("terms_service_version");

        return info;
    }
}
