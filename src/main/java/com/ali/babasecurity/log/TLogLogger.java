/*
 * Logger that forwards every level to the matching TLog call after replacing a null tag with "Log"
 * and a null message with "Default Message".
 */
package com.ali.babasecurity.log;

import com.taobao.tao.log.TLog;

final class TLogLogger implements Logger {
	@Override
	public final void debug(String tag, String msg) {
		String tmpTag = tag;
		if (tmpTag == null) {
			tmpTag = "Log";
		}
		String tmpMsg = msg;
		if (tmpMsg == null) {
			tmpMsg = "Default Message";
		}
		// Debug goes to TLog.logd; info and warn use logi and logw the same way.
		TLog.logd(tmpTag, tmpMsg);
	}

	@Override
	public final void errorWithThrowable(String tag, String msg, Throwable e) {
		String tmpTag = tag;
		if (tmpTag == null) {
			tmpTag = "Log";
		}
		String tmpMsg = msg;
		if (tmpMsg == null) {
			tmpMsg = "Default Message";
		}
		// TLog.loge always gets a Throwable: a null one becomes a new Throwable whose message
		// notes the null.
		Throwable t = e;
		if (t == null) {
			t = new Throwable("current Throwable is null !!!");
		}
		TLog.loge(tmpTag, tmpMsg, t);
	}

	@Override
	public final void info(String tag, String msg) {
		String tmpTag = tag;
		if (tmpTag == null) {
			tmpTag = "Log";
		}
		String tmpMsg = msg;
		if (tmpMsg == null) {
			tmpMsg = "Default Message";
		}
		TLog.logi(tmpTag, tmpMsg);
	}

	@Override
	public final void warn(String tag, String msg) {
		String tmpTag = tag;
		if (tmpTag == null) {
			tmpTag = "Log";
		}
		String tmpMsg = msg;
		if (tmpMsg == null) {
			tmpMsg = "Default Message";
		}
		TLog.logw(tmpTag, tmpMsg);
	}

	@Override
	public final void error(String tag, String msg) {
		String tmpTag = tag;
		if (tmpTag == null) {
			tmpTag = "Log";
		}
		String tmpMsg = msg;
		if (tmpMsg == null) {
			tmpMsg = "Default Message";
		}
		// Without a Throwable, error uses the two-argument loge.
		TLog.loge(tmpTag, tmpMsg);
	}
}
