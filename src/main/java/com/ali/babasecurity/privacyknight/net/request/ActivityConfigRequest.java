package com.ali.babasecurity.privacyknight.net.request;

import android.content.Context;

import com.ali.babasecurity.dispatch.Dispatcher;
import com.ali.babasecurity.dispatch.HttpRequest;
import com.ali.babasecurity.privacyknight.net.ApiEndpoints;
import com.ali.babasecurity.privacyknight.net.parser.ActivityConfigParser;

public final class ActivityConfigRequest extends HttpRequest {
	public ActivityConfigRequest(Context context) {
		super(context);

		method = "GET";

		// name selects which config is asked for from the shared config endpoint.
		addParam("name", "activity_config");

		url = ApiEndpoints.ActivityConfUrl.url;

		responseParser = new ActivityConfigParser();

		// The callbacks touch the banner view, so they are delivered on the main thread.
		setHandler(Dispatcher.getInstance().mainHandler);
	}
}
