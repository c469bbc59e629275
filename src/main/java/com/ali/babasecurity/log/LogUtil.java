/*
 * Static logging front end: each call prefixes the tag with LogConfig.getTagPrefix() and sends it
 * to the configured Logger, or to android.util.Log when that delegate is null.
 */
package com.ali.babasecurity.log;

import android.util.Log;

public final class LogUtil {
	/**
	 * When true, every method returns without logging.
	 */
	private static boolean disabled = false;

	public static final void debug(String tag, String msg) {
		if (!disabled) {
			// The delegate is fetched on every call rather than cached.
			Logger delegate = LogConfig.getDelegate();
			if (delegate == null) {
				// String concatenation turns a null tag into "null", so with a prefix of "sec." a
				// null tag logs as "sec.null" rather than reaching TLogLogger's null fallback.
				Log.d(LogConfig.getTagPrefix() + tag, msg);
			} else {
				delegate.debug(LogConfig.getTagPrefix() + tag, msg);
			}
		}

	}

	/**
	 * The Throwable goes to errorWithThrowable, and TLogLogger replaces it with a placeholder when
	 * it is null.
	 */
	public static final void error(String tag, String msg, Throwable e) {
		if (!disabled) {
			Logger delegate = LogConfig.getDelegate();
			if (delegate == null) {
				Log.e(LogConfig.getTagPrefix() + tag, msg, e);
			} else {
				delegate.errorWithThrowable(LogConfig.getTagPrefix() + tag, msg, e);
			}
		}

	}

	public static final void error(String tag, String msg) {
		if (!disabled) {
			Logger delegate = LogConfig.getDelegate();
			if (delegate == null) {
				Log.e(LogConfig.getTagPrefix() + tag, msg);
			} else {
				delegate.error(LogConfig.getTagPrefix() + tag, msg);
			}
		}

	}

	public static final void info(String tag, String msg) {
		if (!disabled) {
			Logger delegate = LogConfig.getDelegate();
			if (delegate == null) {
				Log.i(LogConfig.getTagPrefix() + tag, msg);
			} else {
				delegate.info(LogConfig.getTagPrefix() + tag, msg);
			}
		}

	}

	public static final void warn(String tag, String msg) {
		if (!disabled) {
			Logger delegate = LogConfig.getDelegate();
			if (delegate == null) {
				Log.w(LogConfig.getTagPrefix() + tag, msg);
			} else {
				delegate.warn(LogConfig.getTagPrefix() + tag, msg);
			}
		}

	}
}
