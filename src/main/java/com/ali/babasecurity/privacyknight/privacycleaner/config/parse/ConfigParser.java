package com.ali.babasecurity.privacyknight.privacycleaner.config.parse;

import com.ali.babasecurity.dispatch.model.ResponseBase;
import com.ali.babasecurity.dispatch.parse.ResponseParser;
import com.ali.babasecurity.privacyknight.privacycleaner.config.model.PrivacyConfig;

import org.json.JSONObject;

public final class ConfigParser extends ResponseParser {

	@Override
	public final ResponseBase parseResponse(JSONObject json) {
		PrivacyConfig retval = new PrivacyConfig();
		// A null body leaves the defaults: disabled, empty md5 and url, and version 0.
		// downloadDatabase then does nothing.
		if (json != null) {
			ResponseParser.applyStatus(json, retval);
			retval.enabled = json.optBoolean("isopen");
			retval.md5 = json.optString("md5");
			retval.url = json.optString("url");
			retval.version = json.optInt("version");
		}
		return retval;
	}

}
