/*
 * Calls the shared configuration endpoint by GET with name splash_config. Its parser gets the
 * context so it can match the device channel and the screen density.
 */
package com.ali.babasecurity.privacyknight.net.request;

import android.content.Context;

import com.ali.babasecurity.dispatch.HttpRequest;
import com.ali.babasecurity.privacyknight.net.ApiEndpoints;
import com.ali.babasecurity.privacyknight.net.parser.SplashConfigParser;

public final class SplashConfigRequest extends HttpRequest {

	public SplashConfigRequest(Context context) {
		super(context);
		
		method = "GET";

		addParam("name", "splash_config");
		
		url = ApiEndpoints.SplashConfUrl.url;

		responseParser = new SplashConfigParser(context);
	}

}
