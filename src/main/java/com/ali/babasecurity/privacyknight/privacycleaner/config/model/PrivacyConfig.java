package com.ali.babasecurity.privacyknight.privacycleaner.config.model;

import com.ali.babasecurity.dispatch.model.StatusResponse;

public final class PrivacyConfig extends StatusResponse {
	/**
	 * These defaults stay when the response omits a field. An empty url or md5 prevents any
	 * download.
	 */
	public boolean enabled = false;
	public String md5 = "";
	public String url = "";
	public int version = 0;

	public PrivacyConfig() {
		super();
	}
}
