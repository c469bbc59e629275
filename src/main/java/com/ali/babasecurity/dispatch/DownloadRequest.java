/*
 * HttpRequest whose createTask yields a DownloadTask, so execute hands back an unread response
 * body instead of parsed JSON.
 */
package com.ali.babasecurity.dispatch;

import android.content.Context;
import android.os.Handler;

public final class DownloadRequest extends HttpRequest {

	public DownloadRequest(Context context) {
		super(context);
	}

	@Override
	protected final HandlerTask createTask(Handler handler) {
		return new DownloadTask(this, handler);
	}
}
