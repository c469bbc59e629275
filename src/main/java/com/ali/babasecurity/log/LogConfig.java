/*
 * Holds the logging backend, a TLogLogger by default, and a prefix that LogUtil prepends to every
 * tag.
 */
package com.ali.babasecurity.log;

public final class LogConfig {
	private static volatile Logger delegate = new TLogLogger();
	private static volatile String tagPrefix = "";

	protected static final Logger getDelegate() {
		return delegate;
	}

	public static final String getTagPrefix() {
		return tagPrefix;
	}

}
