package com.ali.babasecurity.privacyknight.privacycleaner.config;

import com.ali.babasecurity.dispatch.ApiConstants;

public final class ConfigUrls implements ApiConstants {

	public interface Url {
		/**
		 * The endpoint is built on apiHost, which comes from ApiConstants.
		 */
		String url = apiHost + "/api/conf/privacy_cleanup.do";
	}
}
