/*
 * Calls the version config endpoint by GET with the installed version name and channel, and parses
 * the reply into a ReleaseInfo with AppVersionParser.
 */
package com.ali.babasecurity.privacyknight.net.request;

import android.content.Context;

import com.ali.babasecurity.dispatch.HttpRequest;
import com.ali.babasecurity.privacyknight.net.ApiEndpoints;
import com.ali.babasecurity.privacyknight.net.parser.AppVersionParser;
import com.ali.babasecurity.util.DeviceUtils;

public final class AppVersionRequest extends HttpRequest {

	public AppVersionRequest(Context context) {
		super(context);

		method = "GET";

		addParam("version", DeviceUtils.getAppVersionName(context));
		addParam("channel", DeviceUtils.getChannel(context));

		url = ApiEndpoints.VersionConfUrl.url;

		responseParser = new AppVersionParser();
	}
}
