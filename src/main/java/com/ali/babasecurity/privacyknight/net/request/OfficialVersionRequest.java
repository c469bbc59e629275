/*
 * Calls the shared configuration endpoint by GET with name official_version, and parses the reply
 * with OfficialVersionParser into a VersionInfo of document version numbers.
 */
package com.ali.babasecurity.privacyknight.net.request;

import android.content.Context;

import com.ali.babasecurity.dispatch.HttpRequest;
import com.ali.babasecurity.privacyknight.net.ApiEndpoints;
import com.ali.babasecurity.privacyknight.net.parser.OfficialVersionParser;

public final class OfficialVersionRequest extends HttpRequest {

	public OfficialVersionRequest(Context context) {
		super(context);

		method = "GET";

		addParam("name", "official_version");

		url = ApiEndpoints.OfficialVersionUrl.url;

		responseParser = new OfficialVersionParser();
	}
}
